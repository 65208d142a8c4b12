package com.garvimex.reports

import com.garvimex.TrKey
import java.time.Instant

/** Разбор строк периода отчёта для UI. */
class ReportIntervalInput(
    from: String,
    to: String,
    availableFrom: String,
    availableTo: String,
) {
    /**
     * Text that fails to parse becomes null, which reports REPORT_ERR_INTERVAL_FORMAT.
     */
    val start = parseReportIntervalInputStrict(from)
    val end = parseReportIntervalInputStrict(to)
    private val minimum = parseReportIntervalInputStrict(availableFrom)
    private val maximum = parseReportIntervalInputStrict(availableTo)

    /** Доступный период записи в журнале. */
    val recording: ClosedRange<Instant>? =
        if (minimum != null && maximum != null && minimum <= maximum) minimum..maximum else null

    /** Допустимый диапазон для начала: от начала записи до выбранного конца. */
    val startRange: ClosedRange<Instant>? = recording?.let { availableRange ->
        val localEnd = end?.takeIf { it in availableRange } ?: availableRange.endInclusive
        // An end outside the recording falls back to the recording end, so a bad end never narrows
        // the range.
        availableRange.start..localEnd
    }

    /** Допустимый диапазон для конца: от выбранного начала до конца записи. */
    val endRange: ClosedRange<Instant>? = recording?.let { availableRange ->
        val localStart = start?.takeIf { it in availableRange } ?: availableRange.start
        // A start outside the recording falls back to the recording start.
        localStart..availableRange.endInclusive
    }

    /** Ошибка интервала, уже готовая к выводу в UI. */
    val error: TrKey? = when {
        // Checks run in order: format, then recording range, then from after to.
        start == null || end == null -> TrKey.REPORT_ERR_INTERVAL_FORMAT
        recording == null ||
            start !in recording ||
            end !in recording -> TrKey.REPORT_ERR_INTERVAL_OUT_OF_RANGE
        // An equal start and end is accepted.
        start > end -> TrKey.REPORT_ERR_FROM_AFTER_TO
        else -> null
    }
}
