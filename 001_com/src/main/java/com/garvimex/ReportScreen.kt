/*
 * Builds the report screen as a scrollable, width-bounded prepare panel on the left and a preview
 * section filling the rest, both fed by one ReportViewModel and the state holder from
 * rememberReportScreenState. The view model is created per manager, starts device time polling
 * once it is in composition and is disposed when it leaves. Elements in the prepare panel write
 * their Y offset within the scrolled content into a shared snapshot map, and
 * ReportProTourScrollEffect reads that map to scroll the panel to the active report tour step. XLS
 * export goes through a format picker dialog whose visibility is local state.
 */
package com.garvimex

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import com.garvimex.device.displayChannelUnit
import com.garvimex.reports.inDeviceChannelOrder
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.PlatformVerticalScrollbar
import com.garvimex.ui.onboarding.pro.LocalProOnboarding
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.ProTour
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import com.garvimex.ui.report.ReportPreparePanel
import com.garvimex.ui.report.ReportPreviewSection
import com.garvimex.ui.report.ReportXlsFormatPickerDialog
import com.garvimex.ui.report.rememberReportScreenState
import kotlinx.coroutines.delay

@Composable
fun ReportScreen() {
    val isDark by LocalThemeIsDark.current
    val appLang = LocalAppLanguage.current
    val appDeps = LocalAppDependencies.current
    val manager = appDeps.manager

    // Keyed on manager, so a different manager gives a new view model, and the DisposableEffect
    // keyed on reportVm then disposes the old one before starting polling on the new one.
    val reportVm = remember(manager) { ReportViewModel(manager) }
    DisposableEffect(reportVm) {
        reportVm.startDeviceTimePolling()
        onDispose { reportVm.dispose() }
    }
    val state = rememberReportScreenState(reportVm)
    val prepareScroll = rememberScrollState()
    // Written by the reportProTourAnchor modifiers during layout and read by
    // ReportProTourScrollEffect, which only needs the latest offset per tour target.
    val tourScrollAnchors = remember { SnapshotStateMap<ProOnboardingTarget, Float>() }
    // Captured on every layout of the scrolled column; anchors read it through a lambda, so they
    // always see the latest coordinates rather than the value at composition.
    var prepareScrollRoot by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var showXlsFormatPicker by remember { mutableStateOf(false) }

    // Runs the tour scrolling for this screen's prepare panel using the same scroll state the
    // column and scrollbar share.
    ReportProTourScrollEffect(scroll = prepareScroll, scrollAnchorYs = tourScrollAnchors)

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .widthIn(min = 280.dp, max = 340.dp)
                .fillMaxHeight(),
        ) {
            // The modifiers after verticalScroll apply to the inner scrolled content, so positions
            // measured against prepareScrollRoot stay fixed as the user scrolls. The end padding
            // leaves room for the scrollbar drawn over the column's right edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = 10.dp)
                    .verticalScroll(prepareScroll)
                    .onGloballyPositioned { prepareScrollRoot = it }
                    .reportProTourAnchor(
                        ProOnboardingTarget.ReportSettings,
                        tourScrollAnchors
                    ) { prepareScrollRoot }
                    .proOnboardingTarget(ProOnboardingTarget.ReportSettings),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Pairs each channel name with its display unit, looking the unit up by the raw
                // device channel index at the same position when one exists, else by list
                // position. Example: with channelRawIndexes [0, 3] and three channels, the third
                // channel (idx 2) falls back to raw index 2.
                val channelUnits = state.channels.mapIndexed { idx, ch ->
                    val rawIndex =
                        if (idx in state.channelRawIndexes.indices) state.channelRawIndexes[idx] else idx
                    ch.chName to displayChannelUnit(state.deviceType, rawIndex, appLang)
                }
                val availableCount = state.availableSessions.size
                // Fall back to the loaded data's sessions when none are listed as available
                val sessionCount = if (availableCount > 0) availableCount else state.data?.sessions?.size ?: 0
                val device = manager.device
                // A missing device or config counts as having no hazard.
                val hasHazard = device?.config?.hasHazard ?: false

                // Receives the editable filter values and their setters. onExportXls only opens
                // the format picker, and the export itself runs from the dialog's onSelect.
                // exportSectionModifier adds a second tour anchor on the export section.
                ReportPreparePanel(
                    isDark = isDark,
                    docName = state.docName,
                    onDocName = state.onDocName,
                    objName = state.objName,
                    onObjName = state.onObjName,
                    orgName = state.orgName,
                    onOrgName = state.onOrgName,
                    executor = state.executor,
                    onExecutor = state.onExecutor,
                    channels = channelUnits,
                    channelFilters = state.channelFilters,
                    channelSelected = state.channelSelected,
                    timeFilterEnabled = state.timeFilterEnabled,
                    onTimeFilterEnabled = state.onTimeFilterEnabled,
                    timeFrom = state.timeFrom,
                    onTimeFrom = state.onTimeFrom,
                    timeTo = state.timeTo,
                    onTimeTo = state.onTimeTo,
                    availableTimeFrom = state.reportAvailableTimeFrom,
                    availableTimeTo = state.reportAvailableTimeTo,
                    includeSummary = state.includeSummary,
                    onIncludeSummary = state.onIncludeSummary,
                    includeChart = state.includeChart,
                    onIncludeChart = state.onIncludeChart,
                    includeTable = state.includeTable,
                    onIncludeTable = state.onIncludeTable,
                    includeViolations = state.includeViolations,
                    onIncludeViolations = state.onIncludeViolations,
                    canShowDerivedHygro = state.canShowDerivedHygro,
                    dewPointInfo = state.dewPointInfo,
                    includeDerivedDewPoint = state.includeDerivedDewPoint,
                    onIncludeDerivedDewPoint = state.onIncludeDerivedDewPoint,
                    includeDerivedAbsoluteHumidity = state.includeDerivedAbsoluteHumidity,
                    onIncludeDerivedAbsoluteHumidity = state.onIncludeDerivedAbsoluteHumidity,
                    selectedSessionCount = state.reportFilterSessionIndexes.size,
                    totalSessionCount = sessionCount,
                    onPickSessions = state.onPickSessions,
                    status = state.reportStatus,
                    onGenerate = state.exportHtml,
                    onExportCsv = state.exportCsv,
                    onExportPdf = state.exportPdf,
                    onExportXls = { showXlsFormatPicker = true },
                    deviceHasHazard = hasHazard,
                    onApplyFiltersFromDevice = state.applyChannelFiltersFromDevice,
                    onStatusMessage = state.onReportStatus,
                    exportSectionModifier = Modifier
                        .reportProTourAnchor(
                            ProOnboardingTarget.ReportGenerate,
                            tourScrollAnchors
                        ) { prepareScrollRoot }
                        .proOnboardingTarget(ProOnboardingTarget.ReportGenerate)
                )
            }
            // Aligned to the Box's end edge, overlaying the column's 10 dp end padding, and driven
            // by the same prepareScroll state as the column.
            PlatformVerticalScrollbar(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight(),
                scrollState = prepareScroll,
            )
        }
        // Takes all width left after the 280 to 340 dp prepare panel and the 14 dp spacing.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .proOnboardingTarget(ProOnboardingTarget.ReportPreview),
        ) {
            // Gets the applied filter values, which are kept apart from the editable ones in the
            // prepare panel, with the applied channel filters reordered into the device's channel
            // order for the current device type.
            ReportPreviewSection(
                isDark = isDark,
                appLang = appLang,
                manager = state.manager,
                data = state.data,
                isLoading = state.isLoading,
                loadingProg = state.loadingProg,
                deviceTime = state.deviceTime,
                availableSessions = state.availableSessions,
                cachedRows = state.cachedRows,
                isComputingRows = state.isComputingRows,
                channelRawIndexes = state.channelRawIndexes,
                appliedChannelFilters = state.appliedChannelFilters.inDeviceChannelOrder(state.deviceType),
                appliedChannelSelected = state.appliedChannelSelected,
                appliedSessionIndexes = state.appliedSessionIndexes,
                appliedTimeFilterEnabled = state.appliedTimeFilterEnabled,
                appliedTimeFrom = state.appliedTimeFrom,
                appliedTimeTo = state.appliedTimeTo,
                selectedSessionIndexes = state.selectedSessionIndexes,
                reportFilterSessionIndexes = state.reportFilterSessionIndexes,
                showSessionPicker = state.showSessionPicker,
                onShowSessionPickerChange = state.onShowSessionPickerChange,
                showReportFilterSessionPicker = state.showReportFilterSessionPicker,
                onShowReportFilterSessionPickerChange = state.onShowReportFilterSessionPickerChange,
                reportTableSortState = state.reportTableSortState,
                onReportTableSortStateChange = state.onReportTableSortStateChange,
                onIncludeViolationsChange = state.onIncludeViolations,
                onSyncIntervalToReportSessions = state.syncIntervalToReportSessions,
                onReportFilterConfirmLoad = state.onReportFilterConfirmLoad,
                lastFilePath = state.lastFilePath,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    // Stays in composition outside the Row and is shown or hidden by showXlsFormatPicker. Picking
    // a format hides it first and then starts the XLS export with that format.
    ReportXlsFormatPickerDialog(
        visible = showXlsFormatPicker,
        onDismiss = { showXlsFormatPicker = false },
        onSelect = { format ->
            showXlsFormatPicker = false
            state.exportXls(format)
        },
        lang = appLang,
    )
}

// Records the element's vertical offset within the scrolled content, whatever the current scroll,
// so the tour can scroll to it
private fun Modifier.reportProTourAnchor(
    target: ProOnboardingTarget,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
    scrollRoot: () -> LayoutCoordinates?,
): Modifier = onGloballyPositioned { coords ->
    val root = scrollRoot()
    // When the column's coordinates are known and attached, the offset is taken relative to the
    // scrolled content. Otherwise it falls back to the position within the element's direct
    // parent.
    val y = if (root != null && root.isAttached) {
        root.localPositionOf(coords, Offset.Zero).y
    } else {
        coords.positionInParent().y
    }
    // Each layout pass overwrites the entry, so the map holds one offset per target, the most
    // recent.
    scrollAnchorYs[target] = y
}

// Scrolls the prepare panel to the current report tour step, waiting briefly for its anchor to be measured
@Composable
private fun ReportProTourScrollEffect(
    scroll: ScrollState,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
) {
    val proOnboarding = LocalProOnboarding.current
    // Keyed on tour activity, step index and active tour, so any change cancels a running pass and
    // starts a new one.
    LaunchedEffect(
        proOnboarding?.isActive,
        proOnboarding?.stepIndex,
        proOnboarding?.activeTour
    ) {
        val controller = proOnboarding ?: return@LaunchedEffect
        if (!controller.isActive || controller.activeTour != ProTour.Report) return@LaunchedEffect
        val target = controller.currentProStep?.target ?: return@LaunchedEffect
        // The settings step and the sidebar report step both scroll the panel back to the top,
        // then wait 220 ms before the effect ends.
        if (target == ProOnboardingTarget.ReportSettings || target == ProOnboardingTarget.SidebarReport) {
            scroll.animateScrollTo(0)
            delay(220)
            return@LaunchedEffect
        }
        // Polls up to 12 times, 70 ms apart (about 840 ms), for the target's offset, since the
        // target may not be laid out yet; if it never shows up, nothing scrolls.
        repeat(12) {
            val y = scrollAnchorYs[target]
            if (y != null) {
                // Scrolls to 40 px above the anchor, clamped to the valid range. Example: y = 30
                // gives -10 and so 0; y = 900 with maxValue 600 gives 600.
                scroll.animateScrollTo(
                    (y - 40f).toInt().coerceIn(0, scroll.maxValue)
                )
                delay(260)
                return@LaunchedEffect
            }
            delay(70)
        }
    }
}
