/*
 * Builds and remembers the UI state of a report screen, with export and session-picker actions
 * bundled into a ReportScreenUiState. It reads the report view model's flows and the device
 * gateway's flows, then picks the device the report describes. The editable choices live in
 * Compose state: header texts, channel filters and selection, time interval, section toggles and
 * chosen sessions. Rows are recomputed in an effect, and exports are built from that state. Most
 * state is remembered with a ReportSource key, so it starts over when the shown device, its type
 * or training-demo mode changes, while the section toggles survive. An export runs a fixed chain
 * of checks before runReportExport: at least one channel, usable data and sessions, then a valid
 * interval.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.ReportViewModel
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.SimpleReportPrefs
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.isCatalogSessionLoaded
import com.garvimex.device.data.sessionInfoMatchesCatalog
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.reports.canonicalizeReportIntervalWire
import com.garvimex.reports.checkSessionsForReportExport
import com.garvimex.reports.collectRowsAsync
import com.garvimex.reports.detectDerivedHygroConfigFromChannels
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.reportIntervalError
import com.garvimex.theme.ActionToastController
import com.garvimex.tryOpenExportedReport

/**
 * Reads the app language and the device gateway from composition locals and hands them to the
 * explicit overload, so callers inside the app tree need only the view model.
 */
@Composable
fun rememberReportScreenState(
    reportVm: ReportViewModel,
    loadSimpleReportPrefs: Boolean = false,
): ReportScreenUiState {
    val appLang = LocalAppLanguage.current
    val manager = LocalAppDependencies.current.manager
    return rememberReportScreenState(
        reportVm = reportVm,
        manager = manager,
        appLang = appLang,
        loadSimpleReportPrefs = loadSimpleReportPrefs,
    )
}

/**
 * Holds every piece of screen state, so it must be called from composition, and the returned
 * object is rebuilt on each recomposition. With loadSimpleReportPrefs set, the header texts are
 * read from and written back to SimpleReportPrefs, and derived hygro columns are never exported.
 */
@Composable
fun rememberReportScreenState(
    reportVm: ReportViewModel,
    manager: DeviceGateway,
    appLang: AppLanguage,
    loadSimpleReportPrefs: Boolean = false,
): ReportScreenUiState {
    val data by reportVm.dataFlow.collectAsState()
    val isLoading by reportVm.isLoadingState.collectAsState()
    val loadingProgress by reportVm.loadingProgress.collectAsState()
    val sessions by reportVm.sessionInfos.collectAsState()
    val trainingDemoActive by manager.trainingDemoIsActive.collectAsState()
    val connectedDevice by manager.ecl.connectedDevice.collectAsState()
    val offlineDevice by manager.ecl.offlineDevice.collectAsState()
    // A connected device takes precedence over an offline one; with neither, the report falls back
    // to whatever data was loaded.
    val uiDevice = connectedDevice ?: offlineDevice
    // Type fallback chain: shown device, then loaded data, then UNKNOWN, so the channel layout
    // always has some type to come from.
    val deviceTypeForUi = uiDevice?.type ?: data?.deviceType ?: DeviceType.UNKNOWN
    val catalogSerial = uiDevice?.serialNumber
    // The identity check keeps the offline device only when it is the one being shown, so a
    // connected device hides it from ReportSource.
    val editableDevice = offlineDevice?.takeIf { it === uiDevice }
    // Every remember(reportSource) block below is created anew when this value differs from the
    // one in the previous composition, which drops per-device edits such as filters, session
    // choices and status.
    val reportSource = ReportSource(
        serial = catalogSerial,
        type = deviceTypeForUi,
        offlineDevice = editableDevice,
        trainingDemo = trainingDemoActive,
    )
    // Data whose type differs from the shown device is hidden. For example, loaded data from one
    // device type is not shown while a device of another type is connected.
    val dataForUi = data?.takeIf { it.deviceType == deviceTypeForUi }

    // Status text and the last exported path belong to one report source and are cleared when it
    // changes.
    var reportStatus by remember(reportSource) { mutableStateOf("") }
    var lastFilePath by remember(reportSource) { mutableStateOf<String?>(null) }

    // In training-demo mode, asks the gateway to present demo content whenever data or sessions
    // are still missing. The effect reruns when either changes, until both exist.
    LaunchedEffect(trainingDemoActive, dataForUi, sessions.size) {
        if (trainingDemoActive && (dataForUi == null || sessions.isEmpty())) {
            manager.ensureTrainingDemoPresentation()
        }
    }

    // Each entry pairs a raw device channel index (first) with the channel shown in the UI
    // (second). The two lists below keep the same order, so UI index i maps to raw index
    // channelRawIndexes[i].
    val reportUiEntries = deviceTypeForUi.uiChannelEntries()
    val channels = reportUiEntries.map { it.second }
    val channelRawIndexes = reportUiEntries.map { it.first }
    // Keyed on language and the prefs flag, so changing the language resets the text to its stored
    // or translated default and drops unsaved edits. With prefs enabled, a blank stored value
    // falls back to the translation through prefOrDefault.
    var docName by remember(appLang, loadSimpleReportPrefs) {
        mutableStateOf(
            if (loadSimpleReportPrefs) {
                prefOrDefault(
                    appLang,
                    SimpleReportPrefs.docName(),
                    TrKey.REPORT_DEFAULT_DOC_NAME,
                )
            } else {
                I18n.string(appLang, TrKey.REPORT_DEFAULT_DOC_NAME)
            }
        )
    }
    var objName by remember(appLang, loadSimpleReportPrefs) {
        mutableStateOf(
            if (loadSimpleReportPrefs) {
                prefOrDefault(
                    appLang,
                    SimpleReportPrefs.objName(),
                    TrKey.REPORT_DEFAULT_OBJECT_NAME,
                )
            } else {
                I18n.string(appLang, TrKey.REPORT_DEFAULT_OBJECT_NAME)
            }
        )
    }
    var orgName by remember(appLang, loadSimpleReportPrefs) {
        mutableStateOf(
            if (loadSimpleReportPrefs) {
                prefOrDefault(
                    appLang,
                    SimpleReportPrefs.orgName(),
                    TrKey.REPORT_DEFAULT_ORG_NAME,
                )
            } else {
                I18n.string(appLang, TrKey.REPORT_DEFAULT_ORG_NAME)
            }
        )
    }
    // Unlike the other header fields, the executor has no translated default and starts empty when
    // prefs are not used.
    var executor by remember(appLang, loadSimpleReportPrefs) {
        mutableStateOf(if (loadSimpleReportPrefs) SimpleReportPrefs.executor() else "")
    }
    // The effect runs on first composition and after every change to any of the four fields, so
    // each keystroke is written to SimpleReportPrefs.
    if (loadSimpleReportPrefs) {
        LaunchedEffect(docName, objName, orgName, executor) {
            SimpleReportPrefs.save(docName, objName, orgName, executor)
        }
    }
    // Starts from thresholds decoded from the device config when the device supports legacy hazard
    // data. Otherwise it starts from one default filter per channel. The state list lets the UI
    // replace single entries in place.
    val channelFilters = remember(reportSource) {
        val base = if (uiDevice?.supportsLegacyHazardExid() == true) {
            DeviceHazardCodec.toChannelFilters(
                uiDevice.config,
                uiDevice.type,
                reportUiEntries,
            )
        } else {
            List(channels.size) { ChannelFilter() }
        }
        mutableStateListOf<ChannelFilter>().also { it.addAll(base) }
    }
    // Every channel starts selected; the list has one entry per UI channel.
    val channelSelected = remember(reportSource) {
        mutableStateListOf<Boolean>().also { repeat(channels.size) { _ -> it.add(true) } }
    }
    var timeFilterEnabled by remember(reportSource) { mutableStateOf(false) }
    var editedTimeFrom by remember(reportSource) { mutableStateOf<String?>(null) }
    var editedTimeTo by remember(reportSource) { mutableStateOf<String?>(null) }
    // Content toggles are kept when the report source changes
    var includeSummary by remember { mutableStateOf(true) }
    var includeChart by remember { mutableStateOf(true) }
    var includeTable by remember { mutableStateOf(true) }
    var includeViolations by remember { mutableStateOf(true) }
    var includeDerivedDewPoint by remember { mutableStateOf(false) }
    var includeDerivedAbsoluteHumidity by remember { mutableStateOf(false) }
    // Null means the channel set allows no derived hygro values, which hides the dew-point and
    // absolute-humidity options.
    val detectedHygroConfig = remember(deviceTypeForUi) {
        detectDerivedHygroConfigFromChannels(deviceTypeForUi.channels)
    }
    val canShowDerivedHygro = detectedHygroConfig != null
    val dewPointInfo = remember(detectedHygroConfig, appLang) {
        detectedHygroConfig?.let { dewPointCalculationDescription(it, appLang) }.orEmpty()
    }
    // selectedSessionIndexes feeds the plain session picker, while reportFilterSessionIndexes
    // mirrors the report filter's picker. Both hold indexes into reportCatalog.
    val selectedSessionIndexes = remember(reportSource) { mutableStateListOf<Int>() }
    val reportFilterSessionIndexes = remember(reportSource) { mutableStateListOf<Int>() }
    var showReportFilterSessionPicker by remember(reportSource) { mutableStateOf(false) }
    var selectedReportSessions by remember(reportSource) { mutableStateOf<List<SessionInfo>?>(null) }
    var showSessionPicker by remember(reportSource) { mutableStateOf(false) }
    var reportTableSortState by remember(reportSource) { mutableStateOf<ReportDataTableSortState?>(null) }
    val loadedSessions = dataForUi?.sessions ?: emptyList()
    // The view model's session list is the catalog when present; otherwise the sessions inside the
    // loaded data stand in for it.
    val reportCatalog = sessions.ifEmpty { loadedSessions }
    // Drops indexes that no longer exist in the catalog; for example, if it shrinks from 5 to 3
    // sessions, indexes 3 and 4 go. Only in training-demo mode does an empty selection then become
    // all sessions.
    LaunchedEffect(reportSource, reportCatalog) {
        if (reportCatalog.isEmpty()) return@LaunchedEffect
        selectedSessionIndexes.removeAll { it !in reportCatalog.indices }
        if (!trainingDemoActive) return@LaunchedEffect
        if (selectedSessionIndexes.isEmpty()) {
            selectedSessionIndexes.addAll(reportCatalog.indices)
        }
    }
    // Recomputes the filter picker's indexes from the chosen SessionInfo values, skipped while
    // that picker is open so the user's pending ticks are not overwritten. In demo mode with no
    // choice every index is used; otherwise a null choice gives no indexes.
    LaunchedEffect(reportSource, reportCatalog, selectedReportSessions, showReportFilterSessionPicker) {
        if (showReportFilterSessionPicker) return@LaunchedEffect
        val selected = selectedReportSessions
        val indexes = if (selected == null && trainingDemoActive) {
            reportCatalog.indices.toList()
        } else {
            reportCatalog.indices.filter { index ->
                (selected ?: emptyList()).any { session ->
                    sessionInfoMatchesCatalog(reportCatalog[index], session)
                }
            }
        }
        reportFilterSessionIndexes.clear()
        reportFilterSessionIndexes.addAll(indexes)
    }
    // Null means no session restriction. Otherwise these are indexes into the loaded data's
    // sessions, not the catalog, matched by sessionInfoMatchesCatalog. The set is empty when none
    // of the chosen sessions are loaded.
    val appliedSessionIndexes = remember(loadedSessions, selectedReportSessions) {
        selectedReportSessions?.let { selected ->
            loadedSessions.indices
                .filter { index ->
                    selected.any { sessionInfoMatchesCatalog(loadedSessions[index], it) }
                }
                .toSet()
        }
    }
    // The sessions that bound the offered interval: the chosen loaded ones, or every loaded
    // session when nothing is chosen.
    val reportSessionsForRange = remember(loadedSessions, appliedSessionIndexes) {
        appliedSessionIndexes?.map { loadedSessions[it] } ?: loadedSessions
    }
    // Earliest start and latest end of those sessions, formatted for the interval inputs; both are
    // empty strings when there are no sessions.
    val reportAvailableTimeFrom = reportSessionsForRange
        .minByOrNull { it.startDateTime }
        ?.startDateTime
        ?.let { formatReportIntervalInput(it) }
        .orEmpty()
    val reportAvailableTimeTo = reportSessionsForRange
        .maxByOrNull { it.endDateTime }
        ?.endDateTime
        ?.let { formatReportIntervalInput(it) }
        .orEmpty()
    // An edited bound wins; while it is null the bound follows the sessions' range automatically.
    val timeFrom = editedTimeFrom ?: reportAvailableTimeFrom
    val timeTo = editedTimeTo ?: reportAvailableTimeTo
    // A snapshot copy, so it can serve as an effect key and be passed on as a plain list.
    val appliedChannelSelected = channelSelected.toList()
    // Deselected channels keep their filter but it is switched off. A channel with no selection
    // entry counts as selected.
    val appliedChannelFilters = channelFilters.mapIndexed { index, filter ->
        if (appliedChannelSelected.getOrElse(index) { true }) {
            filter
        } else {
            filter.copy(enabled = false)
        }
    }
    // The interval is validated only while the time filter is on; the result is a translation key,
    // turned into text at export time.
    val intervalError = if (timeFilterEnabled) {
        reportIntervalError(timeFrom, timeTo, reportAvailableTimeFrom, reportAvailableTimeTo)
    } else {
        null
    }
    val rowSettings = ReportSettings(
        timeFilterEnabled = timeFilterEnabled,
        timeFrom = timeFrom,
        timeTo = timeTo,
        selectedSessionIndexes = appliedSessionIndexes,
    )
    // Rows can be computed when the interval is valid and the session choice is not an explicit
    // empty set. A null choice passes, but emptySet() blocks computation.
    val canComputeRows = intervalError == null && appliedSessionIndexes?.isEmpty() != true
    // Reset to null whenever an input changes, so stale rows never outlive their settings. Null
    // combined with computable data is reported as loading in the returned state.
    var cachedRows by remember(reportSource, dataForUi, rowSettings, canComputeRows) {
        mutableStateOf<List<DataRow>?>(null)
    }
    // Stores the collected rows once they arrive; with no data or blocked settings the cache stays
    // null and the table shows no rows.
    LaunchedEffect(reportSource, dataForUi, rowSettings, canComputeRows) {
        if (dataForUi != null && canComputeRows) {
            cachedRows = collectRowsAsync(dataForUi, rowSettings)
        }
    }
    // Any change to settings, filters or channel selection clears the old status, unless an
    // interval error exists, whose message is then kept.
    LaunchedEffect(reportSource, rowSettings, appliedChannelFilters, appliedChannelSelected) {
        if (intervalError == null) {
            reportStatus = ""
        }
    }
    val deviceTime by manager.deviceTime.collectAsState()

    // Blank messages only clear the status; non-blank ones are also shown as a toast.
    fun setReportStatus(msg: String) {
        reportStatus = msg
        if (msg.isNotBlank()) ActionToastController.show(msg)
    }

    // Channels not selected for the report keep the device thresholds but are disabled.
    fun applyChannelFiltersFromDevice() {
        // Does nothing without a shown device, without legacy hazard support, or with no channels.
        // A UI index beyond the decoded list gets a default filter. Afterwards the gateway's
        // violation thresholds are synced from the device config too.
        val dev = uiDevice ?: return
        if (!dev.supportsLegacyHazardExid() || reportUiEntries.isEmpty()) return
        val fromDevice = DeviceHazardCodec.toChannelFilters(dev.config, dev.type, reportUiEntries)
        for (uiIdx in channelFilters.indices) {
            val base = fromDevice.getOrElse(uiIdx) { ChannelFilter() }
            val inReport = channelSelected.getOrElse(uiIdx) { true }
            channelFilters[uiIdx] = if (inReport) base else base.copy(enabled = false)
        }
        manager.hazard.syncViolationThresholdsFromDeviceConfig()
    }

    // On failure, shows the check's translated message (empty if it gives none) and opens the
    // session filter picker so the user can fix the choice. Callers stop when this returns null.
    fun requireDataForReportExport(): DeviceData? {
        val data = dataForUi
        val check = checkSessionsForReportExport(data, appliedSessionIndexes)
        if (!check.ok || data == null) {
            setReportStatus(check.messageKey?.let { I18n.string(appLang, it) }.orEmpty())
            showReportFilterSessionPicker = true
            return null
        }
        return data
    }

    // Section toggles apply only when useSectionChoices is true; otherwise all four sections are
    // included. Derived hygro columns are always off in simple-prefs mode.
    fun currentExportSettings(useSectionChoices: Boolean = false): ReportSettings {
        val selChIdx = selectedRawChannelIndexes(appliedChannelSelected, channelRawIndexes)
        return buildReportSettings(
            docName = docName,
            objName = objName,
            orgName = orgName,
            executor = executor,
            appliedChannelFilters = appliedChannelFilters,
            appliedTimeFilterEnabled = timeFilterEnabled,
            appliedTimeFrom = timeFrom,
            appliedTimeTo = timeTo,
            includeSummary = if (useSectionChoices) includeSummary else true,
            includeChart = if (useSectionChoices) includeChart else true,
            includeTable = if (useSectionChoices) includeTable else true,
            includeViolations = if (useSectionChoices) includeViolations else true,
            includeDerivedDewPoint = if (loadSimpleReportPrefs) false else includeDerivedDewPoint,
            includeDerivedAbsoluteHumidity = if (loadSimpleReportPrefs) false else includeDerivedAbsoluteHumidity,
            selectedChannelIndexes = selChIdx,
            selectedSessionIndexes = appliedSessionIndexes,
            device = uiDevice,
            appLang = appLang,
        )
    }

    fun exportReport(
        kind: ReportExportKind,
        useSectionChoices: Boolean,
        xlsFormat: ReportXlsFormat = ReportXlsFormat.Modern,
    ) {
        // Only the first channels.size selection entries are checked; for example, three channels
        // all deselected stop the export with the no-channel message.
        if (channels.isNotEmpty() && channelSelected.take(channels.size).none { it }) {
            setReportStatus(I18n.string(appLang, TrKey.REPORT_NO_CHANNEL_SELECTED))
            return
        }
        // Data and sessions are checked before the interval, so a missing session choice is
        // reported first.
        val curData = requireDataForReportExport() ?: return
        if (intervalError != null) {
            setReportStatus(I18n.string(appLang, intervalError))
            return
        }
        // The outcome carries a status message for the user and, on success, the written file.
        val outcome = runReportExport(
            kind,
            curData,
            currentExportSettings(useSectionChoices),
            docName,
            uiDevice,
            appLang,
            xlsFormat,
        )
        setReportStatus(outcome.status)
        // The path is kept for the screen, and the file is handed to tryOpenExportedReport.
        outcome.file?.let {
            lastFilePath = it.absolutePath
            tryOpenExportedReport(it)
        }
    }

    // Opening the picker with an empty session list also asks the device for its sessions.
    fun openSessionPicker() {
        showReportFilterSessionPicker = true
        if (sessions.isEmpty()) {
            manager.instrument.getSessions(false)
        }
    }

    // Chosen sessions are kept as SessionInfo values and matched back by
    // sessionInfoMatchesCatalog, so indexes are recomputed when the catalog changes. An empty
    // choice becomes null, meaning all sessions. Indexes outside the catalog are dropped from the
    // stored sessions but stay in the picker's list.
    fun onSessionsSelected(selected: Set<Int>) {
        selectedReportSessions = if (selected.isNotEmpty()) {
            selected.sorted().mapNotNull { index -> reportCatalog.getOrNull(index) }
        } else {
            null
        }
        reportFilterSessionIndexes.clear()
        reportFilterSessionIndexes.addAll(selected.sorted())
        // Loading from the device happens only in live mode: not in demo and with no editable
        // offline device. In demo mode with no data yet, the demo is presented instead.
        val liveMode = !trainingDemoActive && reportSource.offlineDevice == null
        if (!liveMode) {
            if (trainingDemoActive && dataForUi == null) {
                manager.ensureTrainingDemoPresentation()
            }
            return
        }
        // An empty choice means all sessions, so the whole catalog is checked for loading.
        val indicesToCheck = if (selected.isEmpty()) reportCatalog.indices.toSet() else selected
        // A session missing from the catalog or not loaded yet has to be fetched from the device.
        val needLoad = indicesToCheck.any { index ->
            val s = reportCatalog.getOrNull(index)
            s == null || !isCatalogSessionLoaded(s, dataForUi)
        }
        // With a non-empty catalog and nothing to load, nothing is fetched. With some chosen
        // sessions needing loading, only those are fetched. Otherwise everything is fetched. For
        // example, choosing {2} with session 2 unloaded fetches {2}, while an empty catalog
        // fetches everything.
        if (reportCatalog.isNotEmpty() && (!needLoad || selected.isNotEmpty())) {
            if (needLoad) {
                manager.instrument.getSessions(true, selected)
            }
        } else {
            manager.instrument.getSessions(true)
        }
    }

    val onDocNameChange = { value: String -> docName = value }
    val onObjNameChange = { value: String -> objName = value }
    val onOrgNameChange = { value: String -> orgName = value }
    val onExecutorChange = { value: String -> executor = value }
    val onTimeFilterChange = { enabled: Boolean -> timeFilterEnabled = enabled }
    // Both bounds are stored in canonical form before they reach validation and the row settings.
    val onEditedTimeFromChange = { value: String ->
        editedTimeFrom = canonicalizeReportIntervalWire(value)
    }
    val onEditedTimeToChange = { value: String ->
        editedTimeTo = canonicalizeReportIntervalWire(value)
    }
    val onIncludeSummaryChange = { enabled: Boolean -> includeSummary = enabled }
    val onIncludeChartChange = { enabled: Boolean -> includeChart = enabled }
    val onIncludeTableChange = { enabled: Boolean -> includeTable = enabled }
    val onIncludeViolationsChange = { enabled: Boolean -> includeViolations = enabled }
    val onIncludeDerivedDewPointChange = { enabled: Boolean -> includeDerivedDewPoint = enabled }
    val onIncludeDerivedAbsoluteHumidityChange = { enabled: Boolean -> includeDerivedAbsoluteHumidity = enabled }
    val onReportStatusChange = { status: String -> setReportStatus(status) }
    val onShowSessionPickerChange = { show: Boolean -> showSessionPicker = show }
    val onShowReportFilterSessionPickerChange = { show: Boolean -> showReportFilterSessionPicker = show }
    val onReportTableSortChange = { sortState: ReportDataTableSortState? -> reportTableSortState = sortState }
    // PDF and HTML follow the section toggles; CSV and XLS always pass false, so all sections are
    // included.
    val onExportPdf = { exportReport(ReportExportKind.Pdf, true) }
    val onExportHtml = { exportReport(ReportExportKind.Html, true) }
    val onExportCsv = { exportReport(ReportExportKind.Csv, false) }
    val onExportXls = { format: ReportXlsFormat ->
        exportReport(ReportExportKind.Xls, false, format)
    }
    val onApplyChannelFilters = ::applyChannelFiltersFromDevice
    // Reads the gateway's current demo flag directly rather than the collected state. In demo mode
    // the picker opens only once sessions exist.
    val onOpenSessionPicker = {
        if (manager.trainingDemoIsActive.value) {
            manager.ensureTrainingDemoPresentation()
            if (sessions.isNotEmpty()) {
                showReportFilterSessionPicker = true
            }
        } else {
            openSessionPicker()
        }
    }
    val onApplyReportFilterSessions = { indexes: Set<Int> -> onSessionsSelected(indexes) }
    // Dropping the edited bounds makes the interval follow the chosen sessions' range again.
    val onSyncIntervalToReportSessions = {
        editedTimeFrom = null
        editedTimeTo = null
    }

    // Arguments are positional, so their order must match the ReportScreenUiState constructor. The
    // row-loading flag is true only while rows can be computed but none are cached yet.
    return ReportScreenUiState(
        appLang,
        manager,
        deviceTypeForUi,
        dataForUi,
        isLoading,
        loadingProgress,
        sessions,
        channelRawIndexes,
        docName,
        onDocNameChange,
        objName,
        onObjNameChange,
        orgName,
        onOrgNameChange,
        executor,
        onExecutorChange,
        channels,
        channelFilters,
        channelSelected,
        timeFilterEnabled,
        onTimeFilterChange,
        timeFrom,
        onEditedTimeFromChange,
        timeTo,
        onEditedTimeToChange,
        reportAvailableTimeFrom,
        reportAvailableTimeTo,
        intervalError,
        includeSummary,
        onIncludeSummaryChange,
        includeChart,
        onIncludeChartChange,
        includeTable,
        onIncludeTableChange,
        includeViolations,
        onIncludeViolationsChange,
        canShowDerivedHygro,
        dewPointInfo,
        includeDerivedDewPoint,
        onIncludeDerivedDewPointChange,
        includeDerivedAbsoluteHumidity,
        onIncludeDerivedAbsoluteHumidityChange,
        reportFilterSessionIndexes,
        reportStatus,
        onReportStatusChange,
        onExportPdf,
        onExportHtml,
        onExportCsv,
        onExportXls,
        onApplyChannelFilters,
        onOpenSessionPicker,
        cachedRows.orEmpty(),
        dataForUi != null && canComputeRows && cachedRows == null,
        appliedChannelFilters,
        appliedChannelSelected,
        appliedSessionIndexes,
        timeFilterEnabled,
        timeFrom,
        timeTo,
        selectedSessionIndexes,
        showSessionPicker,
        onShowSessionPickerChange,
        showReportFilterSessionPicker,
        onShowReportFilterSessionPickerChange,
        reportTableSortState,
        onReportTableSortChange,
        onSyncIntervalToReportSessions,
        onApplyReportFilterSessions,
        lastFilePath,
        deviceTime,
    )
}

/**
 * A blank stored preference, including an unset one, falls back to the translated default for the
 * given key.
 */
private fun prefOrDefault(appLang: AppLanguage, pref: String, key: TrKey): String {
    return pref.takeIf { it.isNotBlank() } ?: I18n.string(appLang, key)
}
