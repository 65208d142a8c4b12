/*
 * Renders the online monitoring view as a row holding a chart area and a live readings table,
 * either of which can be hidden. Live points are turned into chart data, which a SideEffect then
 * pushes into chart states held across recompositions. One shared state serves combined mode and
 * synchronised split mode. A map of per-channel states serves unsynchronised split mode. Effects
 * keep those states' colours, axis decimals and threshold settings in step with preferences and
 * channel filters, and the row then shows a placeholder or the chart card that matches the mode,
 * followed by the table card.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvimex.ChannelChartSettings
import com.garvimex.ChartState
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.Device
import com.garvimex.device.DeviceType
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.theme.ChartChannelColors

@Composable
fun OnlineChartsAndTableSection(
    hideCharts: Boolean,
    hideTable: Boolean,
    isDark: Boolean,
    device: Device,
    pollInterval: Int,
    recordIntervalSec: Int,
    livePoints: List<OnlineLivePoint>,
    isHydrating: Boolean,
    chartMode: OnlineChartMode,
    splitSyncWheel: Boolean,
    splitScrollable: Boolean,
    onlineDisplayChannels: List<OnlineDisplayChannel>,
    channelColorSettings: List<ChannelChartSettings>,
    derivedHygroConfig: DerivedHygroConfig?,
    showDerivedAh: Boolean,
    showDerivedDewPoint: Boolean,
    visibleChartChannelIndices: List<Int>,
    onlineChannelFilters: List<ChannelFilter>,
    uiEntriesSize: Int,
    onlineFilterSig: String,
    devType: DeviceType,
    appLang: AppLanguage,
    valuePrecision: Int,
    chartColorRev: Int,
    displayUnitsEpoch: Long,
    modifier: Modifier = Modifier
) {
    // With both parts hidden nothing is composed, and none of the remembered chart states or
    // effects below are created.
    if (hideCharts && hideTable) return

    // Cheap signature of the live series: chart data is rebuilt only when it changes.
    val onlineDataSig = remember(livePoints.size, livePoints.firstOrNull()?.time, livePoints.lastOrNull()?.time) {
        "${livePoints.size}:${livePoints.firstOrNull()?.time}:${livePoints.lastOrNull()?.time}"
    }

    // The build call does not take the two derived-value flags, but they are keys here, so
    // toggling either one still rebuilds the chart data.
    val onlineChartData = remember(onlineDataSig, device, pollInterval, onlineDisplayChannels, derivedHygroConfig, showDerivedAh, showDerivedDewPoint) {
        buildOnlineDeviceData(device, livePoints, pollInterval, onlineDisplayChannels, derivedHygroConfig)
    }

    val sn = device.serialNumber
    // Keyed on serial number and poll interval, so switching device or interval drops the shared
    // state to null; the SideEffect below then creates a fresh one.
    var sharedOnlineChart by remember(sn, pollInterval) { mutableStateOf<ChartState?>(null) }
    // Maps a visible channel index to its own chart state for unsynchronised split mode; it has no
    // keys and is pruned only by the effects below.
    val splitChartByCh = remember { mutableStateMapOf<Int, ChartState>() }

    // Runs after every successful composition, applying the persisted colour settings first and
    // then each live chart state's own channel settings.
    SideEffect {
        ChartChannelColors.applyPersistedColors(channelColorSettings)
        sharedOnlineChart?.let { ChartChannelColors.applyPersistedColors(it.channelSettings) }
        splitChartByCh.values.forEach { ChartChannelColors.applyPersistedColors(it.channelSettings) }
    }
    // Also runs on first composition, when chart states may still be null; decimals reach states
    // created later only when the epoch changes again.
    LaunchedEffect(displayUnitsEpoch) {
        val d = DisplayUnitsPrefs.valueDecimals()
        sharedOnlineChart?.axisFractionDigits = d
        splitChartByCh.values.forEach { it.axisFractionDigits = d }
    }

    // Leaving split mode frees the per-channel states.
    LaunchedEffect(chartMode) {
        if (chartMode != OnlineChartMode.SPLIT) splitChartByCh.clear()
    }

    // Changes whenever an entry is added, removed or replaced by an object with another hash, so
    // the threshold effect below restarts when the set of split states changes.
    val splitChartStatesSig =
        splitChartByCh.entries.sortedBy { it.key }.joinToString { (k, v) -> "$k:${v.hashCode()}" }
    fun applyOnlineThresholds(st: ChartState?) {
        if (st == null) return
        // Only the common prefix of the three lists is updated; with 4 channel settings, 3 filters
        // and 5 UI entries, channels 0 to 2 change and channel 3 keeps its old thresholds.
        val n = minOf(st.channelSettings.size, onlineChannelFilters.size, uiEntriesSize)
        for (i in 0 until n) {
            val cs = st.channelSettings[i]
            val f = onlineChannelFilters[i]
            // Thresholds turn on only for an enabled filter with at least one bound; for example,
            // enabled with min 10 and no max gives thresholdsOn true, min text from minStr and an
            // empty max text.
            val has = f.minValue != null || f.maxValue != null
            cs.thresholdsOn = f.enabled && has
            cs.threshMinText = if (f.enabled && f.minValue != null) f.minStr else ""
            cs.threshMaxText = if (f.enabled && f.maxValue != null) f.maxStr else ""
        }
    }
    // Re-applies filters when they change, when the shared state is swapped, when split states
    // change, or when the entry count changes.
    LaunchedEffect(onlineFilterSig, sharedOnlineChart, splitChartStatesSig, uiEntriesSize) {
        applyOnlineThresholds(sharedOnlineChart)
        splitChartByCh.values.forEach { applyOnlineThresholds(it) }
    }

    // Reconciles chart states with the current mode after composition; assigning a different
    // shared state here schedules another recomposition.
    SideEffect {
        when {
            onlineChartData == null -> {
                sharedOnlineChart = null
                splitChartByCh.clear()
            }
            // Combined and synchronised split modes draw from one shared state, so any per-channel
            // states are dropped.
            chartMode == OnlineChartMode.COMBINED || (chartMode == OnlineChartMode.SPLIT && splitSyncWheel) -> {
                splitChartByCh.clear()
                sharedOnlineChart = ChartState.syncOnlineData(
                    existing = sharedOnlineChart,
                    data = onlineChartData,
                    restored = channelColorSettings
                )
            }
            else -> {
                sharedOnlineChart = null
                val vis = visibleChartChannelIndices.toSet()
                // The keys are copied to a list before removal so the map is not modified while
                // its own key view is being iterated; with keys {0,1,2} and visible [0,2], key 1
                // is removed and 0 and 2 are synced.
                splitChartByCh.keys.toList().forEach { if (it !in vis) splitChartByCh.remove(it) }
                for (idx in visibleChartChannelIndices) {
                    splitChartByCh[idx] = ChartState.syncOnlineData(
                        existing = splitChartByCh[idx],
                        data = onlineChartData,
                        restored = channelColorSettings
                    )
                }
            }
        }
    }

    Row(
        modifier = modifier.fillMaxWidth().fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        if (!hideCharts) {
            val chartCardModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
            when {
                // Fewer than two points shows the loading variant of the placeholder; with two or
                // more points but no chart data, loadingHydration is false.
                livePoints.size < 2 || onlineChartData == null -> {
                    OnlineChartPlaceholder(
                        chartMode = chartMode,
                        isDark = isDark,
                        loadingHydration = livePoints.size < 2,
                        isHydrating = isHydrating,
                        recordIntervalSec = recordIntervalSec,
                        pollIntervalSec = pollInterval,
                        modifier = chartCardModifier
                    )
                }
                chartMode == OnlineChartMode.COMBINED -> {
                    val st = sharedOnlineChart
                    // On the first composition after data appears the state is still null, because
                    // the SideEffect assigns it only after composing, so a plain placeholder shows
                    // for one frame.
                    if (st != null) {
                        LiveEclerkChartCard(
                            chartState = st,
                            visibleChannelIndices = visibleChartChannelIndices,
                            recordIntervalSec = recordIntervalSec,
                            pollIntervalSec = pollInterval,
                            isDark = isDark,
                            modifier = chartCardModifier
                        )
                    } else {
                        OnlineChartPlaceholder(
                            chartMode = chartMode,
                            isDark = isDark,
                            loadingHydration = false,
                            isHydrating = false,
                            recordIntervalSec = recordIntervalSec,
                            pollIntervalSec = pollInterval,
                            modifier = chartCardModifier
                        )
                    }
                }
                chartMode == OnlineChartMode.SPLIT && splitSyncWheel -> {
                    val st = sharedOnlineChart
                    if (st != null) {
                        LiveEclerkSplitCardSync(
                            chartState = st,
                            visibleChannelIndices = visibleChartChannelIndices,
                            recordIntervalSec = recordIntervalSec,
                            pollIntervalSec = pollInterval,
                            splitScrollable = splitScrollable,
                            isDark = isDark,
                            modifier = chartCardModifier
                        )
                    } else {
                        OnlineChartPlaceholder(
                            chartMode = chartMode,
                            isDark = isDark,
                            loadingHydration = false,
                            isHydrating = false,
                            recordIntervalSec = recordIntervalSec,
                            pollIntervalSec = pollInterval,
                            modifier = chartCardModifier
                        )
                    }
                }
                else -> {
                    // Indices the SideEffect has not yet filled map to null, so the async card
                    // receives nullable states in visible-channel order.
                    LiveEclerkSplitCardAsync(
                        chartStates = visibleChartChannelIndices.associateWith { splitChartByCh[it] },
                        channelOrder = visibleChartChannelIndices,
                        recordIntervalSec = recordIntervalSec,
                        pollIntervalSec = pollInterval,
                        splitScrollable = splitScrollable,
                        isDark = isDark,
                        modifier = chartCardModifier
                    )
                }
            }
        }

        if (!hideTable) {
            // With charts hidden the table takes the full width; otherwise it wraps its content
            // while the weighted chart card fills the remaining space.
            val tableCardModifier = if (hideCharts) {
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
            } else {
                Modifier
                    .wrapContentWidth(Alignment.Start)
                    .fillMaxHeight()
            }
            OnlineLiveTableCard(
                livePoints = livePoints,
                onlineChannels = onlineDisplayChannels,
                channelColorSettings = channelColorSettings,
                chartColorRev = chartColorRev,
                derivedHygroConfig = derivedHygroConfig,
                uiEntriesSize = uiEntriesSize,
                devType = devType,
                appLang = appLang,
                onlineChannelFilters = onlineChannelFilters,
                valuePrecision = valuePrecision,
                isDark = isDark,
                modifier = tableCardModifier
            )
        }
    }
}
