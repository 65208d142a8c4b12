/*
 * Shows a read-only recap of export options as label/value rows, followed by a short format note.
 * OnlineExportStep3Summary first turns its parameters into display strings (channels, thresholds,
 * sections, interval, device), localized through t. It then passes each string to
 * OnlineExportSummaryRow inside one container. A second container holds the format text, picked by
 * pdfOk. Nothing is stored, so all strings are rebuilt from the parameters on every recomposition.
 */
package com.garvimex.online.ui.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.reports.ChannelFilter
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer

/**
 * The label column has a fixed width of 140dp, so values line up across rows. The value fills the
 * rest of the Row through weight and is cut with an ellipsis after 14 lines.
 */
@Composable
internal fun OnlineExportSummaryRow(isDark: Boolean, label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.width(140.dp),
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = DS.textPrimary(isDark),
            overflow = TextOverflow.Ellipsis,
            maxLines = 14,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
internal fun OnlineExportStep3Summary(
    isDark: Boolean,
    docName: String,
    objName: String,
    orgName: String,
    executor: String,
    channelLabels: List<Pair<String, String>>,
    channelSelected: List<Boolean>,
    channelFilters: List<ChannelFilter>,
    includeSummary: Boolean,
    includeChart: Boolean,
    includeTable: Boolean,
    includeViolations: Boolean,
    timeFilterEnabled: Boolean,
    timeFrom: String,
    timeTo: String,
    nPoints: Int,
    device: Device?,
    pdfOk: Boolean
) {
    // A channel whose index is past the end of channelSelected counts as selected, because
    // getOrElse falls back to true. For example, 3 labels with channelSelected [false] give the
    // last two as "name (unit)".
    val inReport = channelLabels.mapIndexedNotNull { i, (n, u) ->
        if (channelSelected.getOrElse(i) { true }) "$n ($u)" else null
    }
    // The all-selected branch is tested first. With an empty channelLabels both sizes are 0, so it
    // wins over the "—" branch. In that branch the formatted count text is joined directly to the
    // channel list.
    val channelsStr = when {
        inReport.size == channelLabels.size ->
            t(TrKey.ONLINE_EXPORT_ALL_CHANNELS_FMT, channelLabels.size) + inReport.joinToString(", ")
        inReport.isEmpty() -> "—"
        else -> inReport.joinToString(", ")
    }
    // Iterates over labels, so filters past the end of channelLabels are ignored. If no filter is
    // enabled, the built text stays blank and the not-set text replaces it.
    val thresholdsStr = buildString {
        channelLabels.forEachIndexed { i, (name, _) ->
            val f = channelFilters.getOrNull(i) ?: return@forEachIndexed
            if (f.enabled) {
                // Puts a newline only between entries, so there is no leading or trailing line
                // break.
                if (isNotEmpty()) append('\n')
                // A blank bound is shown as a dash. For example, minStr "5" and maxStr "" give
                // "name: ↓5  ↑—".
                append("$name: ↓") .append(f.minStr.ifBlank { "—" })
                append("  ↑").append(f.maxStr.ifBlank { "—" })
            }
        }
    }.ifBlank { t(TrKey.ONLINE_EXPORT_THRESHOLDS_NOT_SET) }
    // Section names always appear in this fixed order, whatever order the flags arrive in. With
    // all four flags off, the joined text is blank and becomes the none text.
    val sections = buildList {
        if (includeSummary)    add(t(TrKey.ONLINE_EXPORT_SECTION_SUMMARY))
        if (includeChart)      add(t(TrKey.ONLINE_EXPORT_CHARTS))
        if (includeTable)      add(t(TrKey.ONLINE_EXPORT_SECTION_TABLE))
        if (includeViolations) add(t(TrKey.REPORT_SECTION_VIOLATIONS))
    }.joinToString(", ").ifBlank { t(TrKey.ONLINE_EXPORT_SECTIONS_NONE) }
    // With the time filter off, the interval line shows nPoints instead of timeFrom and timeTo.
    val intervalStr = if (timeFilterEnabled) t(TrKey.ONLINE_EXPORT_INTERVAL_RANGE_FMT, timeFrom, timeTo) else t(TrKey.ONLINE_EXPORT_INTERVAL_WHOLE_FMT, nPoints)
    // A null device shows as a dash.
    val deviceStr = device?.let { "${it.typeTitle}, S/N ${it.serialNumber}, «${it.name}»" } ?: "—"

    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        Text(
            text = t(TrKey.ONLINE_EXPORT_SUMMARY_TITLE),
            modifier = Modifier.padding(bottom = 10.dp),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_DOCUMENT),   docName)
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_OBJECT),     objName)
        OnlineExportSummaryRow(isDark, t(TrKey.REPORT_ORGANIZATION), orgName)
        OnlineExportSummaryRow(isDark, t(TrKey.REPORT_EXECUTOR),     executor)
        OnlineExportSummaryRow(isDark, t(TrKey.CONFIG_AUDIT_DEVICE_LABEL),    deviceStr)
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_CHANNELS),   channelsStr)
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_THRESHOLDS), thresholdsStr)
        OnlineExportSummaryRow(isDark, t(TrKey.REPORT_SECTIONS), sections)
        OnlineExportSummaryRow(isDark, t(TrKey.ONLINE_EXPORT_LABEL_INTERVAL), intervalStr)
    }
    Spacer(Modifier.height(12.dp))
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        Text(
            text = t(TrKey.ONLINE_EXPORT_FORMAT_TITLE),
            modifier = Modifier.padding(bottom = 6.dp),
            color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
        // pdfOk only chooses between two format descriptions here.
        Text(
            text = if (pdfOk) t(TrKey.ONLINE_EXPORT_FORMAT_DESC_PDF_OK) else t(TrKey.ONLINE_EXPORT_FORMAT_DESC_PDF_NOK),
            color = DS.textMuted(isDark), lineHeight = 17.sp,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
