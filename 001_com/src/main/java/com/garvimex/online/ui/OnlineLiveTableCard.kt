package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvimex.ChannelChartSettings
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceType
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.toDisplayHazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar
import java.time.Instant

private val TIME_COL_WIDTH: Dp = 176.dp
private val VALUE_COL_WIDTH: Dp = 112.dp

/**
 * Table of the live points, newest first: receive time and the screen's channel values. Values
 * outside the filter thresholds (device channels, filters in UI channel order) are shown in red.
 */
@Composable
fun OnlineLiveTableCard(
    livePoints: List<OnlineLivePoint>,
    onlineChannels: List<OnlineDisplayChannel>,
    channelColorSettings: List<ChannelChartSettings>,
    chartColorRev: Int,
    derivedHygroConfig: DerivedHygroConfig?,
    uiEntriesSize: Int,
    devType: DeviceType,
    appLang: AppLanguage,
    onlineChannelFilters: List<ChannelFilter>,
    valuePrecision: Int,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // The colour revision and language are keys, so palette and unit label changes redraw the
    // header.
    val headerColors = remember(channelColorSettings, chartColorRev, appLang) {
        onlineChannels.indices.map { channelColorSettings.getOrNull(it)?.color }
    }
    val rows = remember(livePoints) { livePoints.asReversed() }
    // Rows and dividers get this fixed width, so the card wraps the table beside the charts.
    val tableWidth = TIME_COL_WIDTH + VALUE_COL_WIDTH * onlineChannels.size
    Column(
        modifier = modifier
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                t(TrKey.ONLINE_TABLE_TITLE),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = DS.textPrimary(isDark),
            )
            Text(
                "${livePoints.size}${t(TrKey.ONLINE_TABLE_TOTAL_SUFFIX)}",
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
            )
        }
        // Header row: channel names in their chart colours.
        Row(
            Modifier
                .width(tableWidth)
                .background(DS.muted(isDark), Radius.controlShape)
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OnlineTableCell(t(TrKey.ONLINE_COL_TIME), TIME_COL_WIDTH, DS.textSub(isDark), bold = true)
            onlineChannels.forEachIndexed { i, ch ->
                val label = if (ch.unit.isEmpty()) ch.name else "${ch.name}, ${ch.unit}"
                OnlineTableCell(label, VALUE_COL_WIDTH, headerColors.getOrNull(i) ?: DS.textSub(isDark), bold = true, maxLines = 2)
            }
        }
        if (rows.isEmpty()) {
            Box(Modifier.width(tableWidth).weight(1f), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(t(TrKey.ONLINE_TABLE_EMPTY), style = MaterialTheme.typography.bodyMedium, color = DS.textMuted(isDark))
                    Text(
                        t(TrKey.ONLINE_TABLE_EMPTY_HINT),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textMuted(isDark).copy(alpha = 0.7f),
                    )
                }
            }
        } else {
            val listState = rememberLazyListState()
            // Rows are newest first and keyed, so the list keeps its place as rows arrive. While
            // the user is at the top (as of the last scroll), the newest row is brought into view.
            var followNewest by remember { mutableStateOf(true) }
            LaunchedEffect(listState) {
                snapshotFlow { listState.isScrollInProgress }
                    .collect { scrolling -> if (!scrolling) followNewest = listState.firstVisibleItemIndex == 0 }
            }
            LaunchedEffect(rows.first().index) {
                if (followNewest) listState.scrollToItem(0)
            }
            Box(Modifier.weight(1f)) {
                LazyColumn(state = listState, modifier = Modifier.fillMaxHeight().padding(end = 12.dp)) {
                    items(rows, key = { it.index }) { p ->
                        Row(Modifier.width(tableWidth).padding(vertical = 3.dp)) {
                            OnlineTableCell(
                                fullDateTimeString(Instant.ofEpochMilli(p.time)),
                                TIME_COL_WIDTH,
                                DS.textSub(isDark),
                            )
                            onlineChannels.forEachIndexed { i, ch ->
                                val v = ch.displayValueAt(p.values, devType, derivedHygroConfig)
                                // Only device channels have thresholds; filters follow the UI
                                // channel order, which the first uiEntriesSize channels share.
                                val violated = i < uiEntriesSize &&
                                    violatesHazard(toDisplayHazardThreshold(onlineChannelFilters.getOrNull(i)), v)
                                OnlineTableCell(
                                    if (v.isNaN()) "—" else formatByDisplayPrecision(v, valuePrecision),
                                    VALUE_COL_WIDTH,
                                    if (violated) DS.red600 else DS.textPrimary(isDark),
                                    bold = violated,
                                )
                            }
                        }
                        HorizontalDivider(Modifier.width(tableWidth), color = DS.border(isDark).copy(alpha = 0.5f))
                    }
                }
                PlatformVerticalScrollbar(Modifier.align(Alignment.CenterEnd).fillMaxHeight(), listState)
            }
        }
    }
}

@Composable
private fun OnlineTableCell(text: String, width: Dp, color: Color, bold: Boolean = false, maxLines: Int = 1) {
    Text(
        text,
        modifier = Modifier.width(width).padding(horizontal = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        color = color,
        textAlign = TextAlign.Start,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}
