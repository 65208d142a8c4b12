/*
 * Builds the chart screen's header row inside a width-constrained box. A horizontally scrollable
 * left group holds the title, session selector, layout section and a filter chip that opens an
 * options popup; a divider separates it from a right-hand group of action buttons. The available
 * width picks compact modes for the selector and toolbar. Data arrives through Compose State
 * holders, while chartRetained is both read and written: filter open flag, popup offset, split
 * sync wheel and selected session indexes. Button clicks hand off to helper functions, and
 * single-session loads go through manager.instrument.getSessions.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.theme.DS
import com.garvimex.theme.DsToolbarToggleChip
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.chart.ChartSessionSelector
import com.garvimex.ui.chart.ChartToolbarLayoutSection
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_settings
import org.jetbrains.compose.resources.painterResource

/**
 * Extension on BoxWithConstraintsScope so maxWidth, the incoming layout constraint, is readable
 * here; every input arrives as a parameter or State holder.
 */
@Composable
internal fun BoxWithConstraintsScope.ChartsScreenContent(
    isDark: Boolean,
    manager: DeviceGateway,
    dataState: State<DeviceData?>,
    isLoadingState: State<Boolean>,
    chartState: ChartState?,
    chartRetained: ChartNavigationRetained,
    availableSessionsState: State<List<SessionInfo>>,
    appLang: AppLanguage,
    derivedHygroConfig: DerivedHygroConfig?,
    chartShowAh: Boolean,
    chartShowDew: Boolean,
    chartAhLabel: String,
    chartTdLabel: String,
    chartSplitScrollablePref: Boolean,
    chartSplitFitHoverTip: String,
    chartSplitScrollHoverTip: String,
    chartSessionNotLoadedLabel: String,
    catalogSize: Int,
    density: Float,
    chartLayoutCoordsState: MutableState<LayoutCoordinates?>,
    exportResultState: MutableState<String?>
) {
    // Captured once so the same width drives the compact flags below and is also handed into the
    // options popup.
    val chartHeaderMaxWidth = maxWidth
    // The two thresholds differ, so at 1200.dp the selector stays full size (not below 1180) while
    // the toolbar is already compact (below 1280).
    val compactSessionSelector = chartHeaderMaxWidth < 1180.dp
    val compactChartToolbar = chartHeaderMaxWidth < 1280.dp
    // Remembered so the left group keeps its horizontal scroll offset across recompositions.
    val chartToolbarScroll = rememberScrollState()

    // Chart header: title, session selector and toolbar on the left, action buttons on the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // weight(1f) gives this group whatever width the divider and action buttons leave.
        // horizontalScroll lets its content overflow that width, and widthIn(min = 0.dp) lets it
        // shrink to nothing rather than push the actions out.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(chartToolbarScroll)
                .widthIn(min = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Title is capped at 140.dp on one line, ellipsized, so a long translation cannot
            // crowd out the selector.
            Text(
                t(TrKey.CHART_TITLE),
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.widthIn(max = 140.dp)
            )

            // Session selector area.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                when {
                    // While loading, the selector area stays empty.
                    isLoadingState.readIsLoading() -> {}
                    else -> {
                        if (chartState != null) {
                            // The selector appears only when catalogSize is above 1 and a chart
                            // state exists.
                            if (catalogSize > 1) {
                                // Falls back to the sessions inside the current device data when
                                // the available list is empty, and to an empty list when there is
                                // no data either.
                                val sessions = availableSessionsState.readAvailableSessions().let { avail ->
                                    avail.ifEmpty { dataState.readData()?.sessions ?: emptyList() }
                                }
                                // Picking a session first narrows the retained selection to that
                                // one index and then requests getSessions(true, setOf(idx)). A
                                // catalog selection change only syncs the indexes and loads
                                // nothing.
                                ChartSessionSelector(
                                    state = chartState,
                                    catalogSessions = sessions,
                                    onRequestLoadIdx = { catalogIdx ->
                                        // Load only the picked session.
                                        chartRetained.syncSelectedSessionIndexesForLoad(setOf(catalogIdx))
                                        manager.instrument.getSessions(true, setOf(catalogIdx))
                                    },
                                    onCatalogSelectionChanged = { indices ->
                                        chartRetained.syncSelectedSessionIndexesForLoad(indices)
                                    },
                                    isDark = isDark,
                                    notLoadedLabel = chartSessionNotLoadedLabel,
                                    compactMode = compactSessionSelector,
                                    modifier = Modifier
                                        .widthIn(max = if (compactSessionSelector) 190.dp else 360.dp)
                                        .proOnboardingTarget(ProOnboardingTarget.ChartSessionSelect),
                                )
                            }
                        }
                    }
                }
            }

            // Thin vertical divider, 28.dp tall and 1.dp wide.
            Box(
                Modifier
                    .height(28.dp)
                    .width(1.dp)
                    .background(DS.border(isDark))
            )

            // Read here because both the toolbar and the filter popup need device data to be
            // present.
            val deviceData = dataState.readData()
            // return@Row leaves only this left Row's content lambda, so the title, selector and
            // divider still show while the toolbar and filter chip are skipped.
            if (chartState == null || deviceData == null) return@Row
            // Density is read during composition because the onGloballyPositioned callback below
            // is not composable and cannot read LocalDensity itself.
            val chartsFilterDensity = LocalDensity.current
            Row(
                modifier = Modifier.proOnboardingTarget(ProOnboardingTarget.ChartToolbar),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The layout section shows inline only on wide headers; compactChartToolbar is
                // also passed to ChartOptionsContent.
                if (!compactChartToolbar) {
                    ChartToolbarLayoutSection(
                        isDark = isDark,
                        chartState = chartState,
                        splitSyncWheel = chartRetained.splitSyncWheel,
                        onSplitSyncWheel = { chartRetained.splitSyncWheel = it },
                        compact = false,
                    )
                }

                // wrapContentSize keeps this box the size of the chip, so the Popup anchors at the
                // chip. The chip records its height plus 4.dp in pixels as the popup offset; a
                // 32px-high chip at density 2 gives 32 + 8 = 40px, opening the menu just below it.
                Box(modifier = Modifier.wrapContentSize()) {
                    DsToolbarToggleChip(
                        selected = chartRetained.chartsFilterOpen,
                        onClick = { chartRetained.chartsFilterOpen = !chartRetained.chartsFilterOpen },
                        isDark = isDark,
                        modifier = Modifier.onGloballyPositioned { coords ->
                            chartRetained.chartsFilterMenuY = coords.size.height + with(chartsFilterDensity) { 4.dp.roundToPx() }
                        },
                        icon = painterResource(Res.drawable.ic_nav_settings),
                        contentDescription = t(TrKey.ONLINE_FILTER_A11Y),
                        text = t(TrKey.ONLINE_FILTER_A11Y),
                    )
                    // The popup is composed only while chartsFilterOpen is true. onDismissRequest
                    // clears that flag, so the chip's selected state and the popup stay in step.
                    if (chartRetained.chartsFilterOpen) Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(0, chartRetained.chartsFilterMenuY),
                        onDismissRequest = { chartRetained.chartsFilterOpen = false },
                        properties = PopupProperties(focusable = true)
                    ) {
                        // Receives the header width and all series labels and flags so the option
                        // controls render inside the popup.
                        ChartOptionsContent(
                            chartHeaderMaxWidth = chartHeaderMaxWidth,
                            isDark = isDark,
                            compactChartToolbar = compactChartToolbar,
                            chartState = chartState,
                            chartRetained = chartRetained,
                            derivedHygroConfig = derivedHygroConfig,
                            appLang = appLang,
                            chartSplitScrollablePref = chartSplitScrollablePref,
                            chartSplitFitHoverTip = chartSplitFitHoverTip,
                            chartSplitScrollHoverTip = chartSplitScrollHoverTip,
                            chartShowAh = chartShowAh,
                            chartAhLabel = chartAhLabel,
                            chartShowDew = chartShowDew,
                            chartTdLabel = chartTdLabel,
                        )
                    }
                }
            }
        }

        // Divider between the scrolling left group and the fixed action buttons.
        Box(
            Modifier
                .height(28.dp)
                .width(1.dp)
                .background(DS.border(isDark)),
        )

        Row(
            modifier = Modifier.proOnboardingTarget(ProOnboardingTarget.ChartActions),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Auto zoom: in SPLIT layout with the split sync wheel off, each split chart is zoomed
            // through chartRetained. Otherwise a single chartState.autoZoom() is used.
            if (chartState != null && !isLoadingState.readIsLoading()) {
                SecondaryButton(t(TrKey.ONLINE_AUTO), { if (chartState.layoutMode == ChartState.LayoutMode.SPLIT && !chartRetained.splitSyncWheel) chartRetained.autoZoomSplitCharts(chartState) else chartState.autoZoom() }, isDark)
            }

            if (chartState != null && !isLoadingState.readIsLoading()) {
                // Both messages are resolved during composition because the click lambda cannot
                // call t().
                val savePrefix = t(TrKey.CHART_SAVED_PREFIX)
                val saveFailed = t(TrKey.CHART_SAVE_FAILED)
                // Export gets the density, the chart's stored layout coordinates and
                // exportResultState along with the two messages.
                SecondaryButton(t(TrKey.CHART_SAVE_PNG), { exportChartClick(density, savePrefix, saveFailed, chartLayoutCoordsState, exportResultState) }, isDark)
            }

            // Unlike Auto and Save, the sessions button stays visible during loading and needs
            // only a chart state.
            if (chartState != null) {
                SecondaryButton(t(TrKey.CHART_SESSIONS_BTN), { openSessionPickerFromToolbar(chartRetained, manager, availableSessionsState) }, isDark)
            }
            // Refresh is always shown but disabled while loading; chartState is passed even when
            // null.
            PrimaryButton(t(TrKey.CHART_REFRESH), { refreshChartSessions(chartRetained, chartState, manager, availableSessionsState, dataState) }, enabled = !isLoadingState.readIsLoading())
        }
    }

}
