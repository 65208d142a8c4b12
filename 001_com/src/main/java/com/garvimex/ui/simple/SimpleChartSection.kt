package com.garvimex.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvimex.ChartNavigationRetained
import com.garvimex.EclerkLineChart
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.buildChartsChannelSettingsForCharts
import com.garvimex.buildChartsDeviceDataWithDerived
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.reports.detectDerivedHygroConfig
import com.garvimex.t
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius

/**
 * Compact, read-only data preview chart for the simple screen.
 *
 * The card keeps a small inner padding so the plotted data stays off the card border.
 */
@Composable
fun SimpleChartSection(
    chartRetained: ChartNavigationRetained,
    modifier: Modifier = Modifier,
    height: Dp = 320.dp,
) {
    val isDark by LocalThemeIsDark.current
    val manager = LocalAppDependencies.current.manager
    val data by manager.dataFlow.collectAsState()

    val appLang = LocalAppLanguage.current
    val chartAhLabel = t(TrKey.CHART_DERIVED_AH_LABEL)
    val chartTdLabel = t(TrKey.CHART_DERIVED_TD_LABEL)

    // Recompute derived config whenever the device type changes.
    val devType = data?.deviceType
    // Null when there is no device type or it has no channel entries.
    val derivedConfig = remember(devType) {
        devType?.uiChannelEntries()?.let { entries -> detectDerivedHygroConfig(entries) }
    }

    // The simple preview offers no toggles for derived channels, so they stay hidden.
    val showDerivedAh = false
    val showDerivedDew = false

    // The same false flags go to the channel-settings builder, so the data and the channel
    // settings agree on which derived series exist.
    val chartData = remember(data, derivedConfig) {
        data?.let { buildChartsDeviceDataWithDerived(it, derivedConfig, showDerivedAh, showDerivedDew) }
    }

    // Observe the color-override revision so the preview updates when a channel color changes.
    val chartColorRev = ChartDisplayPrefs.colorRevision.intValue

    // The language, both labels and the color revision are keys, so the settings are rebuilt when
    // the locale or a saved channel color changes.
    val chartChannelOverride = remember(
        devType, derivedConfig, appLang, chartAhLabel, chartTdLabel, chartColorRev,
    ) {
        devType?.let {
            buildChartsChannelSettingsForCharts(
                deviceType = it,
                derivedConfig = derivedConfig,
                showDerivedAh = showDerivedAh,
                showDerivedDew = showDerivedDew,
                appLang = appLang,
                ahAbsLabel = chartAhLabel,
                tdLabel = chartTdLabel,
            )
        }
    }

    // Null when either the data or the device type is missing. That case shows the no-data text
    // instead of the chart.
    val chartState = remember(chartData, chartChannelOverride) {
        chartData?.let { cd ->
            chartChannelOverride?.let { chartRetained.obtainChartState(cd, it) }
        }
    }

    // Apply the globally persisted value-axis decimals and channel color overrides.
    LaunchedEffect(chartState) {
        chartState?.let { state ->
            state.axisFractionDigits = DisplayUnitsPrefs.valueDecimals()
            ChartChannelColors.applyPersistedColors(state.channelSettings)
            // Guarantee at least one channel is visible (otherwise the chart would be empty).
            val anyVisible = state.channelSettings.any { it.visible }
            // Runs after the persisted colors are applied. If every channel is hidden, all of them
            // are shown again.
            if (!anyVisible) {
                state.channelSettings.forEach { it.visible = true }
            }
        }
    }

    // Select only the sessions that actually have measurements (falling back to all
    // sessions when none have any) and autozoom to the data when the selection changes.
    LaunchedEffect(chartState, data) {
        val state = chartState ?: return@LaunchedEffect
        val d = data ?: return@LaunchedEffect
        // Indices of sessions that have measurements. If none do, every index is used, so sessions
        // are never left unselected. With zero sessions the target is empty.
        val target = d.sessions.indices.filter { idx -> d.hasMeasurements(d.sessions[idx]) }
            .ifEmpty { d.sessions.indices.toList() }
        // Compared as sets so that a different order alone does not count as a change. Clearing,
        // re-adding and auto-zooming happen only when the membership differs, so a data update
        // with the same sessions keeps the current zoom.
        if (state.selectedSessionIndexes.toSet() != target.toSet()) {
            state.selectedSessionIndexes.clear()
            state.selectedSessionIndexes.addAll(target)
            state.autoZoom()
        }
    }

    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(6.dp),
    ) {
        if (chartState == null) {
            Text(
                text = t(TrKey.CHART_NO_DATA),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            EclerkLineChart(
                chartState = chartState,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
