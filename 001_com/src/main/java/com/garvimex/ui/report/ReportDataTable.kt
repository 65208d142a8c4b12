package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar

/**
 * Report data table: No., session (if [showSessionColumn]), time and a column per channel.
 * Clicking a header changes the sort by column key ("no", "time", "ch:<position>"),
 * [sortDirectionFor] gives the arrow: 1 ascending, -1 descending. Values past the thresholds
 * of [thresholds] are red.
 */
@Composable
internal fun ReportDataTable(
    rows: List<ReportDataTableRow>,
    channels: List<DeviceChannel>,
    thresholds: List<HazardThreshold>,
    deviceType: DeviceType,
    rawChannelIndexes: List<Int>,
    sortDirectionFor: (String) -> Int?,
    onToggleSort: (String) -> Unit,
    showSessionColumn: Boolean,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    if (rows.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(t(TrKey.REPORT_NO_DATA_IN_INTERVAL), style = MaterialTheme.typography.bodyMedium, color = DS.textMuted(isDark))
        }
        return
    }
    val appLang = LocalAppLanguage.current
    val textColor = if (isDark) Color.White else DS.textPrimaryLight
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DS.container(isDark), Radius.chipShape)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportTableHeaderCell(t(TrKey.DATA_COL_NO), "no", 0.6f, sortDirectionFor, onToggleSort, isDark)
            if (showSessionColumn) {
                ReportTableHeaderCell(t(TrKey.DATA_COL_SESSION), null, 0.7f, sortDirectionFor, onToggleSort, isDark)
            }
            ReportTableHeaderCell(t(TrKey.DATA_COL_TIME), "time", 2f, sortDirectionFor, onToggleSort, isDark)
            channels.forEachIndexed { i, ch ->
                val raw = rawChannelIndexes.getOrElse(i) { i }
                ReportTableHeaderCell(
                    "${ch.chName} (${displayChannelUnit(deviceType, raw, appLang)})",
                    "ch:$i", 1f, sortDirectionFor, onToggleSort, isDark,
                )
            }
        }
        Spacer(Modifier.height(2.dp))
        val listState = rememberLazyListState()
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(end = 12.dp), state = listState) {
                items(rows) { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ReportTableCell("${item.rowNo}", 0.6f, DS.textMuted(isDark))
                        if (showSessionColumn) {
                            ReportTableCell("${item.row.sessionNo}", 0.7f, textColor)
                        }
                        ReportTableCell(fullDateTimeString(item.row.time), 2f, textColor)
                        channels.indices.forEach { i ->
                            val v = item.row.vals.getOrElse(i) { Double.NaN }
                            val raw = rawChannelIndexes.getOrElse(i) { i }
                            val text = if (v.isNaN()) "—" else formatChannelValue(v, deviceType, raw)
                            val violated = !v.isNaN() && violatesHazard(thresholds.getOrNull(i), v)
                            ReportTableCell(text, 1f, if (violated) DS.red600 else textColor, bold = violated)
                        }
                    }
                }
            }
            PlatformVerticalScrollbar(Modifier.align(Alignment.CenterEnd).fillMaxHeight(), listState)
        }
    }
}

@Composable
private fun RowScope.ReportTableHeaderCell(
    label: String,
    sortKey: String?,
    weight: Float,
    sortDirectionFor: (String) -> Int?,
    onToggleSort: (String) -> Unit,
    isDark: Boolean,
) {
    val arrow = when (sortKey?.let(sortDirectionFor)) {
        1 -> " ▲"
        -1 -> " ▼"
        else -> ""
    }
    Text(
        label + arrow,
        modifier = Modifier
            .weight(weight)
            .then(if (sortKey != null) Modifier.clickable { onToggleSort(sortKey) } else Modifier),
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun RowScope.ReportTableCell(text: String, weight: Float, color: Color, bold: Boolean = false) {
    Text(
        text,
        modifier = Modifier.weight(weight),
        color = color,
        style = MaterialTheme.typography.bodySmall,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
