/*
 * Converts report interval fields between typed text and Instant values, and renders a labelled
 * masked date-time field that checks its value against an allowed range. Formatting and strict
 * parsing both use the system default zone, so text that is formatted and then parsed gives back
 * the same instant. An underscore marks an unfilled mask slot; the parse and canonicalize paths
 * pass such text through without trying to interpret it. The field's range message is worked out
 * on each composition from the current text.
 */
package com.garvimex.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.common.manualDateTimeFormat
import com.garvimex.common.parseDateTimeFlexible
import com.garvimex.common.parseManualDateTime
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.theme.DS
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.ui.fields.DateTimeInputMask
import com.garvimex.ui.fields.SegmentedDateTimeField
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_calendar
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.ranges.ClosedRange
import kotlin.text.Regex
import org.jetbrains.compose.resources.painterResource

/**
 * Completed mask shape: two-digit day and month, four-digit year, then two-digit hours, minutes
 * and seconds, separated by dots, a space and colons.
 */
private val reportInputShape = Regex("""\d{2}\.\d{2}\.\d{4} \d{2}:\d{2}:\d{2}""")

internal fun formatReportIntervalInput(instant: Instant): String =
    manualDateTimeFormat.withZone(ZoneId.systemDefault()).format(instant)

internal fun normalizeReportIntervalInput(raw: String): String {
    // Every non-digit is dropped and at most 14 digits are kept, so pasted text in any layout is
    // regrouped into mask order.
    val d = raw.filter { it.isDigit() }.take(14)
    if (d.isEmpty()) return ""
    return buildString {
        d.forEachIndexed { i, c ->
            append(c)
            // A separator is added only when another digit follows, so partial input never ends in
            // a separator; "0103202412" becomes "01.03.2024 12".
            when (i) {
                1, 3 -> if (i < d.lastIndex) append('.')
                7 -> if (i < d.lastIndex) append(' ')
                9, 11 -> if (i < d.lastIndex) append(':')
            }
        }
    }
}

/** Строгий разбор ручного ввода даты и времени. */
fun parseReportIntervalInputStrict(text: String): Instant? =
    parseManualDateTime(text.trim())

/**
 * Builds a ReportIntervalInput from the four texts and returns its error key, or null when that
 * key is null.
 */
internal fun reportIntervalError(
    from: String,
    to: String,
    availableFrom: String,
    availableTo: String,
): TrKey? = ReportIntervalInput(from, to, availableFrom, availableTo).error

/** Разбор значения поля: полная маска ввода или произвольный формат; незаполненная маска даёт null. */
fun parseReportIntervalWire(text: String): Instant? {
    val value = text.trim()
    // A partially filled mask gives null instead of being handed to the flexible parser.
    if (value.contains('_')) return null
    return if (reportInputShape.matches(value)) parseManualDateTime(value)
    else parseDateTimeFlexible(value)
}

/**
 * Собирает «локальные» день и время в [java.time.Instant] в [ZoneId.systemDefault] и кодирует через [formatReportIntervalInput].
 */
fun reportWireFromDateAndTime(date: LocalDate, time: LocalTime): String {
    val zone = ZoneId.systemDefault()
    val inst = date.atTime(time).atZone(zone).toInstant()
    return formatReportIntervalInput(inst)
}

/** Приводит значение поля к виду маски ввода. */
fun canonicalizeReportIntervalWire(text: String): String {
    val t = text.trim()
    // Empty, partially filled or already mask-shaped text is returned trimmed but otherwise
    // unchanged.
    if (t.isEmpty() || t.contains('_') || reportInputShape.matches(t)) return t
    // Text in another format that still parses is rendered again in mask form through the
    // system-zone formatter.
    parseReportIntervalWire(t)?.let { return formatReportIntervalInput(it) }
    val digits = t.filter { it.isDigit() }
    // Text that does not parse but has 14 or more digits keeps the first 14; shorter text is
    // regrouped as a partial mask.
    if (digits.length >= 14) return normalizeReportIntervalInput(digits.take(14))
    return normalizeReportIntervalInput(t)
}

@Composable
internal fun MaskedReportDateTimeField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    pickEnabled: Boolean = false,
    onOpenPick: (() -> Unit)? = null,
    allowedRange: ClosedRange<Instant>? = null,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // The range message appears only when allowedRange is given. The picker callback is passed
        // on only while pickEnabled is true. The calendar icon shows whenever onOpenPick is set,
        // and is disabled and dimmed otherwise.
        SegmentedDateTimeField(
            value = value,
            onValueChange = onValueChange,
            mask = DateTimeInputMask.DateTime,
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
            variant = DsTextFieldVariant.Threshold,
            validationMessage = allowedRange?.let { reportFieldRangeMessage(value, it) },
            onOpenPicker = onOpenPick.takeIf { pickEnabled },
            trailingIcon = onOpenPick?.let {
                {
                    IconButton(
                        onClick = it,
                        modifier = Modifier.size(32.dp),
                        enabled = pickEnabled,
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_calendar),
                            contentDescription = t(TrKey.REPORT_PICK_DATETIME_A11Y),
                            modifier = Modifier.size(18.dp),
                            tint = if (pickEnabled) DS.blue600 else DS.textMuted(isDark).copy(
                                alpha = 0.45f,
                            ),
                        )
                    }
                }
            },
        )
    }
}

@Composable
private fun reportFieldRangeMessage(
    value: String,
    range: ClosedRange<Instant>,
): String? {
    val entered = parseReportIntervalInputStrict(value)
    // With only a date typed, compare by calendar day
    val day = if (entered == null) parseReportIntervalInputStrict("${value.take(10)} 00:00:00") else null
    val zone = ZoneId.systemDefault()
    // If the full value parses, the exact instants are compared; otherwise the local day of the
    // date-only value is compared with the bound's day. For example, "05.03.2024" against a start
    // of 05.03.2024 10:00 counts as equal and is not flagged. The result is null when neither
    // parse succeeds.
    fun compareWith(bound: Instant): Int? =
        entered?.compareTo(bound)
            ?: day?.atZone(zone)?.toLocalDate()?.compareTo(bound.atZone(zone).toLocalDate())
    // A null comparison counts as 0, so unparseable text shows no range message; the start bound
    // is checked before the end bound.
    return when {
        (compareWith(range.start) ?: 0) < 0 ->
            t(TrKey.REPORT_INTERVAL_EARLIEST_FMT, formatReportIntervalInput(range.start))
        (compareWith(range.endInclusive) ?: 0) > 0 ->
            t(TrKey.REPORT_INTERVAL_LATEST_FMT, formatReportIntervalInput(range.endInclusive))
        else -> null
    }
}
