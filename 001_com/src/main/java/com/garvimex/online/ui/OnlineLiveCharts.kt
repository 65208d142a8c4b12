package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.ChartState
import com.garvimex.EclerkLineChart
import com.garvimex.TrKey
import com.garvimex.chartSplitSharedCursorHost
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar

// Online monitoring chart cards: a combined chart, split charts with a shared state
// (synced wheel zoom) or with a state per channel, and a placeholder until data arrives.

/** Height of one chart in the scrolling split mode. */
private val SPLIT_SCROLL_CHART_HEIGHT = 280.dp

/** Chart card frame with a header: "Readings", poll period and recording period. */
@Composable
private fun OnlineChartCardFrame(
    title: String,
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    isDark: Boolean,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = DS.textPrimary(isDark),
            )
            val sec = t(TrKey.DATA_SEC_SHORT)
            // The caption takes the rest of the row and is cut short on narrow cards.
            Text(
                "${t(TrKey.ONLINE_POLL_RATE_CAPTION)}: $pollIntervalSec $sec · " +
                    "${t(TrKey.REPORT_RECORDING_FREQUENCY)}: $recordIntervalSec $sec",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            HoverInfoIcon(text = t(TrKey.ONLINE_POLL_RATE_TOOLTIP), isDark = isDark)
        }
        content()
    }
}

/** Frame of one chart inside a split card. */
@Composable
private fun OnlineSplitChartBox(isDark: Boolean, modifier: Modifier, content: @Composable () -> Unit) {
    Box(
        modifier
            .fillMaxWidth()
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Split charts by channel [channelOrder]: in scrolling mode each has a fixed
 * height, otherwise the height is shared equally.
 */
@Composable
private fun OnlineSplitCharts(
    channelOrder: List<Int>,
    splitScrollable: Boolean,
    isDark: Boolean,
    modifier: Modifier,
    chart: @Composable (Int) -> Unit,
) {
    if (splitScrollable) {
        val scroll = rememberScrollState()
        Box(modifier) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                channelOrder.forEach { idx ->
                    key(idx) {
                        OnlineSplitChartBox(isDark, Modifier.height(SPLIT_SCROLL_CHART_HEIGHT)) { chart(idx) }
                    }
                }
            }
            PlatformVerticalScrollbar(
                Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                scroll,
            )
        }
    } else {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            channelOrder.forEach { idx ->
                key(idx) {
                    OnlineSplitChartBox(isDark, Modifier.weight(1f)) { chart(idx) }
                }
            }
        }
    }
}

/**
 * Placeholder for the charts while there are under two points or no chart state yet:
 * session history loading, waiting for points or an empty card.
 */
@Composable
fun OnlineChartPlaceholder(
    chartMode: OnlineChartMode,
    isDark: Boolean,
    loadingHydration: Boolean,
    isHydrating: Boolean,
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    modifier: Modifier = Modifier,
) {
    val modeLabel = if (chartMode == OnlineChartMode.SPLIT) t(TrKey.ONLINE_CHART_SPLIT) else t(TrKey.ONLINE_CHART_COMBINED)
    OnlineChartCardFrame(
        title = "${t(TrKey.ONLINE_CHART_READINGS)} · $modeLabel",
        recordIntervalSec = recordIntervalSec,
        pollIntervalSec = pollIntervalSec,
        isDark = isDark,
        modifier = modifier,
    ) {
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            if (isHydrating || loadingHydration) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    LoaderD(color = AppAccent, size = 24)
                    Text(
                        if (isHydrating) t(TrKey.ONLINE_LOADING_STAGE) else t(TrKey.ONLINE_CHART_LOADING),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textMuted(isDark),
                    )
                }
            }
        }
    }
}

/** Combined chart of all channels [visibleChannelIndices]. */
@Composable
fun LiveEclerkChartCard(
    chartState: ChartState,
    visibleChannelIndices: List<Int>,
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    OnlineChartCardFrame(t(TrKey.ONLINE_CHART_READINGS), recordIntervalSec, pollIntervalSec, isDark, modifier) {
        EclerkLineChart(
            chartState = chartState,
            modifier = Modifier.fillMaxWidth().weight(1f),
            visibleChannels = visibleChannelIndices.toSet(),
        )
    }
}

/** Split charts with one shared state: zoom and cursor are shared by all channels. */
@Composable
fun LiveEclerkSplitCardSync(
    chartState: ChartState,
    visibleChannelIndices: List<Int>,
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    splitScrollable: Boolean,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    OnlineChartCardFrame(t(TrKey.ONLINE_CHART_READINGS), recordIntervalSec, pollIntervalSec, isDark, modifier) {
        OnlineSplitCharts(
            channelOrder = visibleChannelIndices,
            splitScrollable = splitScrollable,
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .chartSplitSharedCursorHost(chartState = chartState, splitSharedCursor = true),
        ) { idx ->
            EclerkLineChart(
                chartState = chartState,
                modifier = Modifier.fillMaxSize(),
                visibleChannels = setOf(idx),
                splitSharedCursor = true,
            )
        }
    }
}

/** Split charts with a state per channel; a channel without a state waits for sync. */
@Composable
fun LiveEclerkSplitCardAsync(
    chartStates: Map<Int, ChartState?>,
    channelOrder: List<Int>,
    recordIntervalSec: Int,
    pollIntervalSec: Int,
    splitScrollable: Boolean,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    OnlineChartCardFrame(t(TrKey.ONLINE_CHART_READINGS), recordIntervalSec, pollIntervalSec, isDark, modifier) {
        OnlineSplitCharts(
            channelOrder = channelOrder,
            splitScrollable = splitScrollable,
            isDark = isDark,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) { idx ->
            val st = chartStates[idx]
            if (st != null) {
                EclerkLineChart(
                    chartState = st,
                    modifier = Modifier.fillMaxSize(),
                    visibleChannels = setOf(idx),
                )
            } else {
                Text(
                    t(TrKey.ONLINE_CHART_LOADING),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark),
                )
            }
        }
    }
}
