package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage

/** True when at least one threshold has a lower or upper violation bound set. */
fun violationThresholdsConfigured(hazardThresholds: List<HazardThreshold>): Boolean =
    hazardThresholds.any { it.lo != null || it.hi != null }

/**
 * Violation metrics appear when:
 * - the statistics show hazard durations, or
 * - violation thresholds are configured.
 */
fun shouldIncludeViolationSummaryRows(
    stats: ReportStatistics,
    hazardThresholds: List<HazardThreshold>,
): Boolean = stats.hasHazard || violationThresholdsConfigured(hazardThresholds)

/** Builds the violation-metric block in the summary table (empty when no channel has samples). */
fun buildViolationSummaryRows(stats: ReportStatistics): List<Pair<String, List<String>>> {
    // Empty when every channel has zero samples, or when there are no channels.
    if (!stats.channelStats.any { it.count > 0 }) return emptyList()
    // Each row holds one cell per channel in channelStats order; 12.345 formats as "12.3%", using
    // the default locale's decimal separator.
    return listOf(
        "Нарушений (ниж.)" to stats.channelStats.map { it.violationsLo.toString() },
        "Нарушений (верх.)" to stats.channelStats.map { it.violationsHi.toString() },
        "Время нарушений" to stats.channelStats.map { it.formatDuration(it.totalViolationsSec) },
        "% нарушений" to stats.channelStats.map { "%.1f%%".format(it.violationPercent) },
    )
}

/**
 * Rows in which at least one channel value violates its hazard threshold.
 * Thresholds are matched by local channel position, values by global index when given.
 */
fun filterReportViolationRows(
    rows: List<DataRow>,
    hazardThresholds: List<HazardThreshold>,
    channelGlobalIndexes: List<Int>? = null,
): List<DataRow> =
    rows.filter { row ->
        if (channelGlobalIndexes != null) {
            // The threshold is picked by local position li and the value by global index gi; a gi
            // past the end of row.vals reads as NaN.
            channelGlobalIndexes.indices.any { li ->
                val gi = channelGlobalIndexes[li]
                violatesHazard(
                    hazardThresholds.getOrNull(li),
                    row.vals.getOrElse(gi) { Double.NaN },
                )
            }
        } else {
            // Here threshold and value share the column index; columns beyond the threshold list
            // get a null threshold.
            row.vals.indices.any { ci ->
                violatesHazard(hazardThresholds.getOrNull(ci), row.vals.getOrElse(ci) { Double.NaN })
            }
        }
    }

fun reportViolationsSectionTitle(lang: AppLanguage): String =
    I18n.string(lang, TrKey.REPORT_SECTION_VIOLATIONS)

fun reportViolationsNoThresholdsMessage(lang: AppLanguage): String =
    I18n.string(lang, TrKey.REPORT_VIOLATIONS_NO_THRESHOLDS)

fun reportViolationsNoneMessage(lang: AppLanguage): String =
    I18n.string(lang, TrKey.REPORT_VIOLATIONS_NONE)

fun reportViolationsCountLabel(count: Int, lang: AppLanguage): String =
    I18n.string(lang, TrKey.REPORT_VIOLATIONS_COUNT_FMT, count)
