/*
 * Shows the Online monitoring screen. It collects the live history, monitoring phase and poll
 * interval from the device manager, and the current device and last measurement from a
 * screen-scoped view model. From these it works out the chart channel settings, the violation
 * counts and the record interval, then lays out the header, the stop and export dialogs, and the
 * live tiles, charts and table. The view toggles are local state that is also written to
 * DisplayUnitsPrefs, so the next composition starts from the stored values. Starting goes through
 * a suspend helper that turns a refused start into an error toast.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvimex.common.AppLanguage
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.online.ui.DeviceOffOnlineEmpty
import com.garvimex.online.ui.NoDeviceOnline
import com.garvimex.online.ui.OnlineChartMode
import com.garvimex.online.ui.OnlineChartsAndTableSection
import com.garvimex.online.ui.OnlineHeader
import com.garvimex.online.ui.OnlineHeaderChartSection
import com.garvimex.online.ui.OnlineLivePoint
import com.garvimex.online.ui.OnlineLiveTilesRow
import com.garvimex.online.ui.OnlineStopSessionDialog
import com.garvimex.online.ui.buildOnlineDeviceData
import com.garvimex.online.ui.computeLiveViolationDurationSec
import com.garvimex.online.ui.countLiveViolations
import com.garvimex.online.ui.export.OnlineReportExportDialog
import com.garvimex.online.ui.onlineDisplayChannelsFromSettings
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.detectDerivedHygroConfig
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import java.io.File
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Every value below is either a collected flow or remembered state keyed on what it is derived
 * from. Recomposition therefore rebuilds the chart settings, violation numbers and export data
 * only when one of their keys changes, not on every frame.
 */
@Composable
fun OnlineScreen() {
    val isDark by LocalThemeIsDark.current
    val chartColorRev by ChartDisplayPrefs.colorRevision
    val deps = LocalAppDependencies.current
    // The view model lives while the screen is shown; a new manager creates a new one, and the
    // effect disposes the old one when it is replaced or the screen leaves.
    val onlineVm = remember(deps.manager) { OnlineViewModel(deps.manager) }
    DisposableEffect(onlineVm) { onDispose { onlineVm.dispose() } }
    var chartMode by remember { mutableStateOf(OnlineChartMode.COMBINED) }
    var splitSyncWheel by remember { mutableStateOf(true) }
    // Скролл списка каналов в split-режиме.
    var splitScrollable by remember { mutableStateOf(true) }
    // These preferences are read once, when the screen first composes, because remember has no
    // keys. Later changes come only through the popup callbacks, which update this state and the
    // stored preference together.
    var valuePrecision by remember { mutableStateOf(DisplayUnitsPrefs.valueDecimals()) }
    var hideLiveTiles by remember { mutableStateOf(DisplayUnitsPrefs.onlineHideLiveTiles()) }
    var hideTable by remember { mutableStateOf(DisplayUnitsPrefs.onlineHideTable()) }
    var hideCharts by remember { mutableStateOf(DisplayUnitsPrefs.onlineHideCharts()) }
    // This flag reflects monitoring for the active device only. It drives the header state, blocks
    // export and keeps the data views visible while the device is not ON.
    val isRunning by deps.manager.onlineMonitoringActiveForActiveDevice.collectAsState()
    // Фаза фактического состояния polling loop.
    val monitoringPhase by deps.manager.online.onlineMonitoringPhase.collectAsState()
    val pollIntervalSec by deps.manager.online.onlinePollIntervalSec.collectAsState()
    val history by deps.manager.online.onlineHistory.collectAsState()
    val isHydrating by deps.manager.online.onlineHistoryHydrating.collectAsState()
    val lastMeasure by onlineVm.lastMeasure.collectAsState()
    // Each history entry becomes an OnlineLivePoint with the same index, values and time. The list
    // is rebuilt only when the history flow emits a new list instance.
    val livePoints = remember(history) {
        history.map { OnlineLivePoint(it.index, it.values, it.time) }
    }
    val device by onlineVm.device.collectAsState()
    val trainingDemoActive by deps.manager.trainingDemoIsActive.collectAsState()
    // Обучающий режим DEMO на Online: поддерживаем демо-присутствие, пока нет устройства или истории.
    LaunchedEffect(trainingDemoActive, device, history.size) {
        if (trainingDemoActive && (device == null || history.isEmpty())) {
            deps.manager.ensureTrainingDemoPresentation()
        }
    }
    // The device's configured period wins, and the poll interval is only a fallback. The period is
    // masked to its low 16 bits, so -1 becomes 65535. Either null or 0 falls back to the poll
    // interval: with no config and a 5 s poll, the result is 5.
    val recordIntervalSec = remember(device?.serialNumber, device?.config?.period, pollIntervalSec) {
        val period = (device?.config?.period ?: 0) and 0xFFFF
        if (period > 0) period else pollIntervalSec
    }
    // The list is empty when there is no device or the type yields no entries. Each entry is
    // destructured later as (raw index, channel).
    val uiEntries = device?.type?.uiChannelEntries().orEmpty()
    val devType = device?.type ?: DeviceType.UNKNOWN
    val appLang = LocalAppLanguage.current
    // The labels are resolved during composition and used as keys of channelColorSettings, so a
    // language switch rebuilds the chart settings with new names.
    val onlineAhLabel = t(TrKey.CHART_DERIVED_AH_LABEL)
    val onlineTdLabel = t(TrKey.CHART_DERIVED_TD_LABEL)
    val onlineTempLabel = t(TrKey.ONLINE_DERIVED_TEMP_LABEL)
    val onlineRhLabel = t(TrKey.ONLINE_DERIVED_RH_LABEL)
    // The flow starts at 0L. Any bump of the display-units version invalidates the chart settings
    // and is also passed down to the charts section.
    val displayUnitsVersion by DisplayUnitsPrefs.version.collectAsState(0L)
    // A null config means no derived humidity values can be computed. That forces both derived
    // toggles off and hides their options in the popup.
    val derivedHygroConfig = remember(uiEntries) { detectDerivedHygroConfig(uiEntries) }
    val dewPointInfo = remember(derivedHygroConfig, appLang) {
        derivedHygroConfig?.let { dewPointCalculationDescription(it, appLang) }.orEmpty()
    }
    // The key includes the serial number, so switching devices re-reads the stored preference. The
    // toggle can only start true when the preference is set and a derived config exists.
    var showDerivedAh by remember(device?.serialNumber, derivedHygroConfig) {
        mutableStateOf(DisplayUnitsPrefs.onlineDerivedAhEnabled() && derivedHygroConfig != null)
    }
    var showDerivedDewPoint by remember(device?.serialNumber, derivedHygroConfig) {
        mutableStateOf(DisplayUnitsPrefs.onlineDerivedDewPointEnabled() && derivedHygroConfig != null)
    }
    // When the config becomes null, both flags are cleared in memory only. The stored preferences
    // are left as they are, so a later device with a config picks them up again through the keyed
    // remember above.
    LaunchedEffect(derivedHygroConfig) {
        if (derivedHygroConfig == null) {
            showDerivedAh = false
            showDerivedDewPoint = false
        }
    }
    // Every input that changes channel names, units, colours or the derived AH and dew-point
    // series is a key here. Leaving one out would keep stale labels or colours until another key
    // changed.
    val channelColorSettings = remember(
        uiEntries,
        showDerivedAh,
        showDerivedDewPoint,
        derivedHygroConfig,
        devType,
        appLang,
        onlineAhLabel,
        onlineTdLabel,
        onlineTempLabel,
        onlineRhLabel,
        displayUnitsVersion,
        chartColorRev,
    ) {
        buildOnlineChannelChartSettings(
            deviceType = devType,
            derived = derivedHygroConfig,
            showAh = showDerivedAh,
            showDewPoint = showDerivedDewPoint,
            lang = appLang,
            onlineTempLabel = onlineTempLabel,
            onlineRhLabel = onlineRhLabel,
            ahLabel = onlineAhLabel,
            tdLabel = onlineTdLabel,
        )
    }
    // chartColorRev is a key even though it is not read in the block. A colour change therefore
    // also produces a new display-channel list for the tiles and charts.
    val onlineDisplayChannels = remember(channelColorSettings, devType, chartColorRev) {
        onlineDisplayChannelsFromSettings(channelColorSettings, devType)
    }
    var onlineFilterOpen by remember { mutableStateOf(false) }
    var showStopDialog by remember { mutableStateOf(false) }
    var showExport by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Every channel starts selected in the export wizard.
    val exportChannelSelected = remember(uiEntries.size) { List(uiEntries.size) { true }.toMutableStateList() }
    // The filter list is created once and its contents are replaced in place. Every consumer,
    // whether the popup, the violation counters or the export dialog, shares the same instance.
    val onlineChannelFilters = remember { mutableStateListOf<ChannelFilter>() }
    // Сбрасываем фильтры каналов при смене устройства или числа каналов.
    LaunchedEffect(device?.serialNumber, uiEntries.size) {
        onlineChannelFilters.clear()
        onlineChannelFilters.addAll(List(uiEntries.size) { ChannelFilter() })
    }
    // The list reference never changes, so this string acts as the remember key for anything that
    // depends on the filter contents. For example, one enabled filter with min "2" and max "8"
    // next to a disabled one with empty bounds gives "true;2;8|false;;".
    val onlineFilterSig = onlineChannelFilters.joinToString("|") { "${it.enabled};${it.minStr};${it.maxStr}" }
    // The count is passed the live filter list, but it is recomputed only when the points, the
    // channels, the device type or the filter signature change.
    val onlineViolationCount = remember(livePoints, uiEntries, devType, onlineFilterSig) {
        countLiveViolations(livePoints, uiEntries, devType, onlineChannelFilters)
    }
    // Длительность нарушений по live-точкам с учётом интервала опроса.
    val onlineViolationDurationSec = remember(livePoints, uiEntries, devType, onlineFilterSig, pollIntervalSec) {
        computeLiveViolationDurationSec(livePoints, uiEntries, devType, onlineChannelFilters, pollIntervalSec)
    }
    // Every display channel is visible to the charts. With four display channels this is [0, 1, 2,
    // 3].
    val visibleChartChannelIndices = remember(onlineDisplayChannels) {
        onlineDisplayChannels.indices.toList()
    }

    // The outer Box fills the screen. The Column stacks the header, any open dialog and the data
    // area 12 dp apart.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Wrapping the header marks it as the onboarding target for the Online controls.
            Box(
                modifier = Modifier.proOnboardingTarget(ProOnboardingTarget.OnlineControls),
            ) {
                // The header holds no state of its own. Each on... callback writes back into this
                // screen's state or calls the manager's online controller.
                OnlineHeader(
                    isDark = isDark,
                    isRunning = isRunning,
                    isHydrating = isHydrating,
                    monitoringPhase = monitoringPhase,
                    deviceOn = device?.status == DeviceStatus.ON,
                    pointCount = livePoints.size,
                    chartMode = chartMode,
                    onChartMode = { chartMode = it },
                    splitSyncWheel = splitSyncWheel,
                    onSplitSyncWheel = { splitSyncWheel = it },
                    onlineFilterOpen = onlineFilterOpen,
                    onOnlineFilterOpenChange = { onlineFilterOpen = it },
                    filterMenuContent = { compactToolbar ->
                        // В компактной панели переключатели графика переезжают во всплывающее окно.
                        val headerChartSection: (@Composable () -> Unit)? = if (compactToolbar) {
                            {
                                OnlineHeaderChartSection(
                                    isDark = isDark,
                                    chartMode = chartMode,
                                    onChartMode = { chartMode = it },
                                    splitSyncWheel = splitSyncWheel,
                                    onSplitSyncWheel = { splitSyncWheel = it },
                                    compact = true,
                                )
                            }
                        } else {
                            // Returning null tells the popup to show no chart-mode section.
                            null
                        }
                        OnlineFilterPopupContent(
                            isDark = isDark,
                            headerChartSection = headerChartSection,
                            isSplitMode = chartMode == OnlineChartMode.SPLIT,
                            splitScrollable = splitScrollable,
                            onSplitScrollableChange = { splitScrollable = it },
                            hasDerived = derivedHygroConfig != null,
                            dewPointInfo = dewPointInfo,
                            showAh = showDerivedAh,
                            onShowAhChange = {
                                showDerivedAh = it
                                DisplayUnitsPrefs.setOnlineDerivedAhEnabled(it)
                            },
                            showDewPoint = showDerivedDewPoint,
                            onShowDewPointChange = {
                                showDerivedDewPoint = it
                                DisplayUnitsPrefs.setOnlineDerivedDewPointEnabled(it)
                            },
                            hideLiveTiles = hideLiveTiles,
                            onHideLiveTilesChange = {
                                hideLiveTiles = it
                                DisplayUnitsPrefs.setOnlineHideLiveTiles(it)
                            },
                            hideTable = hideTable,
                            onHideTableChange = {
                                hideTable = it
                                DisplayUnitsPrefs.setOnlineHideTable(it)
                            },
                            hideCharts = hideCharts,
                            onHideChartsChange = {
                                hideCharts = it
                                DisplayUnitsPrefs.setOnlineHideCharts(it)
                            },
                            channels = uiEntries.map { (ri, ch) ->
                                ch.chName to displayChannelUnit(devType, ri, LocalAppLanguage.current)
                            },
                            channelFilters = onlineChannelFilters,
                        )
                    },
                    onFinalizeSession = { deps.manager.online.stopOnlineMonitoring(switchToOff = true) },
                    onStop = { showStopDialog = true },
                    onStart = { scope.launch { startOnlineMonitoringWithToast(deps.manager, appLang) } },
                    onClear = { deps.manager.online.clearOnlineHistory() },
                    onExport = {
                        when {
                            // The running check comes first, so pressing export while monitoring
                            // always shows the running error, even when there is no data.
                            // Otherwise export needs both points and a device before the dialog
                            // opens.
                            isRunning -> ActionToastController.showError(I18n.string(appLang, TrKey.ONLINE_EXPORT_ERR_RUNNING))
                            livePoints.isEmpty() || device == null ->
                                ActionToastController.showError(I18n.string(appLang, TrKey.ONLINE_EXPORT_ERR_NO_DATA))
                            else -> showExport = true
                        }
                    },
                )
            }
            // Both choices close the dialog before stopping. Pause stops polling and leaves the
            // device mode alone (switchToOff = false), while save also switches it off, the same
            // as the header's finalize action.
            if (showStopDialog) {
                OnlineStopSessionDialog(
                    isDark = isDark,
                    onPause = {
                        showStopDialog = false
                        deps.manager.online.stopOnlineMonitoring(switchToOff = false)
                    },
                    onSaveSession = {
                        showStopDialog = false
                        deps.manager.online.stopOnlineMonitoring(switchToOff = true)
                    },
                    onDismiss = { showStopDialog = false },
                )
            }
            // The wizard gets the buffered points as one session of plain device channels; it
            // offers the derived values itself.
            val exportDevice = device
            // The dialog needs all three conditions at once. showExport is not reset when points
            // or the device disappear, so the dialog shows again if data returns while the flag is
            // still true.
            if (showExport && exportDevice != null && livePoints.isNotEmpty()) {
                // The data is keyed on the points and the device only, so a change of poll
                // interval alone keeps the previously built data while the dialog is open.
                val exportData = remember(livePoints, exportDevice) {
                    buildOnlineDeviceData(exportDevice, livePoints, pollIntervalSec, emptyList(), null)
                }
                // buildOnlineDeviceData may return null, and in that case no dialog is drawn even
                // though showExport stays true.
                if (exportData != null) {
                    // The default interval runs from the first to the last buffered point in list
                    // order, and the epoch-millisecond times are formatted for the wizard's
                    // inputs. After a successful export, the path is shown as a success toast and
                    // then passed to tryOpenExportedReport.
                    OnlineReportExportDialog(
                        visible = true,
                        isDark = isDark,
                        reportData = exportData,
                        device = exportDevice,
                        channelLabels = uiEntries.map { (ri, ch) -> ch.chName to displayChannelUnit(devType, ri, appLang) },
                        channelFilters = onlineChannelFilters,
                        channelSelected = exportChannelSelected,
                        defaultTimeFrom = formatReportIntervalInput(Instant.ofEpochMilli(livePoints.first().time)),
                        defaultTimeTo = formatReportIntervalInput(Instant.ofEpochMilli(livePoints.last().time)),
                        onDismiss = { showExport = false },
                        onExported = { path ->
                            ActionToastController.showSuccess(path)
                            tryOpenExportedReport(File(path))
                        },
                    )
                }
            }

            when {
                // A missing device takes priority over everything else. Because this branch
                // handles null, the !! in the following branches is reached only with a device
                // present.
                device == null -> NoDeviceOnline(isDark = isDark)
                // A device that is not ON shows the empty state only when monitoring is not
                // running. A running session keeps its tiles and charts even if the status reads
                // otherwise.
                device!!.status != DeviceStatus.ON && !isRunning -> DeviceOffOnlineEmpty(isDark = isDark)
                else -> {
                    // The tiles take both the live points and lastMeasure, along with the same
                    // channel settings as the charts, so their colours and labels match.
                    if (!hideLiveTiles) {
                        Box(modifier = Modifier.proOnboardingTarget(ProOnboardingTarget.OnlineLiveTiles)) {
                            OnlineLiveTilesRow(
                                isDark = isDark,
                                isRunning = isRunning,
                                livePoints = livePoints,
                                lastMeasure = lastMeasure,
                                onlineDisplayChannels = onlineDisplayChannels,
                                chartChannelSettings = channelColorSettings,
                                deviceType = devType,
                                derivedConfig = derivedHygroConfig,
                                chartColorVersion = chartColorRev,
                            )
                        }
                    }
                    // The charts-and-table area is added only when at least one of the two is
                    // visible. weight(1f) gives it all the column height left after the header and
                    // tiles.
                    if (!hideCharts || !hideTable) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .proOnboardingTarget(ProOnboardingTarget.OnlineTable),
                    ) {
                        // Along with the filter list, the section receives the filter signature
                        // and the colour and units versions, the same change markers used as keys
                        // above. Edits to the filters or preferences therefore reach it as new
                        // parameter values.
                        OnlineChartsAndTableSection(
                            hideCharts = hideCharts,
                            hideTable = hideTable,
                            isDark = isDark,
                            device = device!!,
                            pollInterval = pollIntervalSec,
                            recordIntervalSec = recordIntervalSec,
                            livePoints = livePoints,
                            isHydrating = isHydrating,
                            chartMode = chartMode,
                            splitSyncWheel = splitSyncWheel,
                            splitScrollable = splitScrollable,
                            onlineDisplayChannels = onlineDisplayChannels,
                            channelColorSettings = channelColorSettings,
                            derivedHygroConfig = derivedHygroConfig,
                            showDerivedAh = showDerivedAh,
                            showDerivedDewPoint = showDerivedDewPoint,
                            visibleChartChannelIndices = visibleChartChannelIndices,
                            onlineChannelFilters = onlineChannelFilters,
                            uiEntriesSize = uiEntries.size,
                            onlineFilterSig = onlineFilterSig,
                            devType = devType,
                            appLang = appLang,
                            valuePrecision = valuePrecision,
                            chartColorRev = chartColorRev,
                            displayUnitsEpoch = displayUnitsVersion,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    }
                }
            }
        }
    }
}

// Start (or resume) from the Online header; a refusal is shown as a toast.
private suspend fun startOnlineMonitoringWithToast(manager: DeviceGateway, lang: AppLanguage) {
    // The when is used as an expression, so it must cover every start result. Success returns
    // before any toast, and each refusal maps to its message key.
    val errorKey = when (manager.online.startOnlineMonitoring()) {
        OnlineMonitoringStartResult.Success -> return
        OnlineMonitoringStartResult.CouldNotEnableOn -> TrKey.ONLINE_ERR_ENABLE_MONITOR
        OnlineMonitoringStartResult.ConflictingOwner -> TrKey.ONLINE_ERR_OTHER_DEVICE_BUSY
    }
    // The message uses the language captured when the start button was pressed, not the language
    // current when the start finishes.
    ActionToastController.showError(I18n.string(lang, errorKey))
}
