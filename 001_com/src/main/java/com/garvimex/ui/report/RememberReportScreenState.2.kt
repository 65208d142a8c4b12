/*
 * Builds and remembers the whole report screen state in Compose from the report view model's flows
 * and the device gateway's device, demo and clock flows. The device shown (the connected one
 * first, else the offline one) forms a ReportSource key. Most per-report state, such as filters,
 * selections, status and time edits, is remembered against that key and resets when it changes,
 * while header texts reset on language or prefs mode and content toggles survive both. Session
 * choices give appliedSessionIndexes, which together with the time filter form ReportSettings;
 * rows are then computed asynchronously and cached until those inputs change. All values and
 * change callbacks come back in one ReportScreenUiState.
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
import com.garvimex.ReportViewModel
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.SimpleReportPrefs
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.sessionInfoMatchesCatalog
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.reports.canonicalizeReportIntervalWire
import com.garvimex.reports.collectRowsAsync
import com.garvimex.reports.detectDerivedHygroConfigFromChannels
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.reportIntervalError

/**
 * Returns a new ReportScreenUiState on each recomposition. With loadSimpleReportPrefs the four
 * header texts start from SimpleReportPrefs and are saved back on every change; without it they
 * start from translated defaults, executor starts empty, and nothing is saved.
 */
@Composable
fun rememberReportScreenState(
    reportVm: ReportViewModel,
    manager: DeviceGateway,
    appLang: AppLanguage,
    loadSimpleReportPrefs: Boolean = false,
): ReportScreenUiState {
    val data by reportVm.dataFlow.collectAsState()
    val isLoading by reportVm.isLoadingState().collectAsState()
    val loadingProgress by reportVm.loadingProgress.collectAsState()
    val sessions by reportVm.sessionInfos.collectAsState()
    val trainingDemoActive by manager.trainingDemoIsActive.collectAsState()
    val connectedDevice by manager.ecl.connectedDevice.collectAsState()
    val offlineDevice by manager.ecl.offlineDevice.collectAsState()
    // A connected device wins over an offline one; the type then falls back to the loaded data's
    // type and finally to UNKNOWN, so with no device and no data the channel list comes from
    // UNKNOWN.
    val uiDevice = connectedDevice ?: offlineDevice
    val deviceTypeForUi = uiDevice?.type ?: data?.deviceType ?: DeviceType.UNKNOWN
    val catalogSerial = uiDevice?.serialNumber
    // Identity check: the offline device is passed as editable only while it is the one shown,
    // that is, while nothing is connected.
    val editableDevice = offlineDevice?.takeIf { it === uiDevice }
    // Used as the reset key: every remember(reportSource) below drops its state when this value
    // compares unequal to the previous one.
    val reportSource = ReportSource(
        serialNumber = catalogSerial,
        deviceType = deviceTypeForUi,
        offlineDevice = editableDevice,
        trainingDemoActive = trainingDemoActive,
    )
    // Data loaded for another device type is hidden, so rows from an earlier device are not shown
    // after a type switch.
    val dataForUi = data?.takeIf { it.deviceType == deviceTypeForUi }

    var reportStatus by remember(reportSource) { mutableStateOf("") }
    var lastFilePath by remember(reportSource) { mutableStateOf<String?>(null) }

    // In demo mode, asks the gateway for its demo presentation while data or sessions are still
    // missing; it re-checks whenever either of them changes.
    LaunchedEffect(trainingDemoActive, dataForUi, sessions.size) {
        if (trainingDemoActive && (dataForUi == null || sessions.isEmpty())) {
            manager.ensureTrainingDemoPresentation()
        }
    }

    // Each entry pairs a raw channel index (first) with a channel (second); both derived lists
    // keep the same order, so position i refers to the same channel in each.
    val reportUiEntries = deviceTypeForUi.uiChannelEntries()
    val channels = reportUiEntries.map { it.second }
    val channelRawIndexes = reportUiEntries.map { it.first.toInt() }
    // Keyed on language and prefs mode, so a language switch replaces the current text with the
    // new initial value.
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
    var executor by remember(appLang, loadSimpleReportPrefs) {
        mutableStateOf(if (loadSimpleReportPrefs) SimpleReportPrefs.executor() else "")
    }
    // Entered only in prefs mode; it saves all four texts when any of them changes, and once on
    // first composition.
    if (loadSimpleReportPrefs) {
        LaunchedEffect(docName, objName, orgName, executor) {
            SimpleReportPrefs.save(docName, objName, orgName, executor)
        }
    }
    // Devices that support the legacy hazard id get filters decoded from their config; others get
    // one default ChannelFilter per channel. The UI edits this state list in place.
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
    // Every channel starts selected, one flag per channel.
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
    // Depends only on the device type; null means the derived dew point and absolute humidity
    // options are not offered.
    val detectedHygroConfig = remember(deviceTypeForUi) {
        detectDerivedHygroConfigFromChannels(deviceTypeForUi.channels)
    }
    val canShowDerivedHygro = detectedHygroConfig != null
    val dewPointInfo = remember(detectedHygroConfig, appLang) {
        detectedHygroConfig?.let { dewPointCalculationDescription(it, appLang) }.orEmpty()
    }
    // Two separate selections: this one serves the session picker, while
    // reportFilterSessionIndexes mirrors selectedReportSessions for the report filter picker.
    val selectedSessionIndexes = remember(reportSource) { mutableStateListOf<Int>() }
    val reportFilterSessionIndexes = remember(reportSource) { mutableStateListOf<Int>() }
    var showReportFilterSessionPicker by remember(reportSource) { mutableStateOf(false) }
    var selectedReportSessions by remember(reportSource) { mutableStateOf<List<SessionInfo>?>(null) }
    var showSessionPicker by remember(reportSource) { mutableStateOf(false) }
    var reportTableSortState by remember(reportSource) { mutableStateOf<ReportDataTableSortState?>(null) }
    val loadedSessions = dataForUi?.sessions ?: emptyList()
    // The gateway's session list is the catalog when it has entries; otherwise the sessions inside
    // the loaded data are used.
    val reportCatalog = sessions.ifEmpty { loadedSessions }
    // Skips an empty catalog so a temporary empty list does not wipe the selection. Otherwise it
    // prunes indexes outside the catalog, so a catalog of size 3 drops index 4, and in demo mode
    // it refills an empty selection with every index.
    LaunchedEffect(reportSource, reportCatalog) {
        if (reportCatalog.isEmpty()) return@LaunchedEffect
        selectedSessionIndexes.removeAll { it !in reportCatalog.indices }
        if (!trainingDemoActive) return@LaunchedEffect
        if (selectedSessionIndexes.isEmpty()) {
            selectedSessionIndexes.addAll(reportCatalog.indices)
        }
    }
    // Rebuilds the filter picker's indexes from selectedReportSessions, but not while the picker
    // is open, so that edits in progress are kept. Matching uses sessionInfoMatchesCatalog rather
    // than position. A null selection means all sessions in demo mode and none otherwise.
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
    // Null means no session restriction. Otherwise it holds the indexes of loaded sessions that
    // match a chosen session; an empty set, where none of the chosen sessions is loaded, blocks
    // row computation below.
    val appliedSessionIndexes = remember(loadedSessions, selectedReportSessions) {
        selectedReportSessions?.let { selected ->
            loadedSessions.indices
                .filter { index ->
                    selected.any { sessionInfoMatchesCatalog(loadedSessions[index], it) }
                }
                .toSet()
        }
    }
    // The available range runs from the earliest start to the latest end; for example, sessions
    // 08:00–10:00 and 09:00–12:00 give 08:00 to 12:00. With no sessions both bounds are empty
    // strings.
    val reportSessionsForRange = remember(loadedSessions, appliedSessionIndexes) {
        appliedSessionIndexes?.map { loadedSessions[it] } ?: loadedSessions
    }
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
    // Until the user edits a bound it follows the available range, so it moves when the session
    // choice changes.
    val timeFrom = editedTimeFrom ?: reportAvailableTimeFrom
    val timeTo = editedTimeTo ?: reportAvailableTimeTo
    val appliedChannelSelected = channelSelected.toList()
    // Deselected channels keep their filter but with alarmOnTop cleared; an index beyond the
    // selection list counts as selected.
    val appliedChannelFilters = channelFilters.mapIndexed { index, filter ->
        if (appliedChannelSelected.getOrElse(index) { true }) {
            filter
        } else {
            filter.copy(alarmOnTop = false)
        }
    }
    // The interval is validated only while the time filter is on.
    val intervalError = if (timeFilterEnabled) {
        reportIntervalError(timeFrom, timeTo, reportAvailableTimeFrom, reportAvailableTimeTo)
    } else {
        null
    }
    val rowSettings = ReportSettings(
        useTimeFilter = timeFilterEnabled,
        timeFrom = timeFrom,
        timeTo = timeTo,
        sessionIndexes = appliedSessionIndexes,
    )
    // Rows are computed only with a valid interval and when the session restriction is null or
    // non-empty.
    val canComputeRows = intervalError == null && appliedSessionIndexes?.isEmpty() != true
    // Keyed like the effect below, so any input change first resets the cache to null. The loading
    // flag passed out is true while data exist, rows are computable and the cache is still null.
    // When rows cannot be computed the cache stays null, so the rows passed out are empty and not
    // loading.
    var cachedRows by remember(reportSource, dataForUi, rowSettings, canComputeRows) {
        mutableStateOf<List<DataRow>?>(null)
    }
    // A change of key cancels an unfinished collection, so only rows for the current settings are
    // stored.
    LaunchedEffect(reportSource, dataForUi, rowSettings, canComputeRows) {
        if (dataForUi != null && canComputeRows) {
            cachedRows = collectRowsAsync(dataForUi, rowSettings)
        }
    }
    // Clears the status message whenever the settings or channel choices change, except while the
    // interval is invalid.
    LaunchedEffect(reportSource, rowSettings, appliedChannelFilters, appliedChannelSelected) {
        if (intervalError == null) {
            reportStatus = ""
        }
    }
    val deviceTime by manager.deviceTime.collectAsState()
    val onDocNameChange = { value: String -> docName = value }
    val onObjNameChange = { value: String -> objName = value }
    val onOrgNameChange = { value: String -> orgName = value }
    val onExecutorChange = { value: String -> executor = value }
    val onTimeFilterChange = { enabled: Boolean -> timeFilterEnabled = enabled }
    // Edited bounds are stored in the form returned by canonicalizeReportIntervalWire; once set, a
    // bound no longer follows the available range.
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
    val onReportStatusChange = { status: String -> reportStatus = status }
    val onShowSessionPickerChange = { show: Boolean -> showSessionPicker = show }
    val onShowReportFilterSessionPickerChange = { show: Boolean -> showReportFilterSessionPicker = show }
    val onReportTableSortChange = { sortState: ReportDataTableSortState -> reportTableSortState = sortState }
    // PDF and HTML pass true and CSV and XLS pass false as the second argument; only XLS passes a
    // format.
    val onExportPdf = { exportReport(ReportExportKind.Pdf, true) }
    val onExportHtml = { exportReport(ReportExportKind.Html, true) }
    val onExportCsv = { exportReport(ReportExportKind.Csv, false) }
    val onExportXls = { format: ReportXlsFormat ->
        exportReport(ReportExportKind.Xls, false, format)
    }
    val onApplyChannelFilters = ::applyChannelFiltersFromDevice
    // Reads the demo flag's value at click time rather than the value collected at composition. In
    // demo mode the picker opens only if sessions were non-empty at the last composition, so a
    // first click may only prepare the demo.
    val onOpenSessionPicker = {
        if (manager.trainingDemoIsActive.value) {
            manager.ensureTrainingDemoPresentation()
            if (sessions.isNotEmpty()) {
                showReportFilterSessionPicker = true
            }
        } else {
            showReportFilterSessionPicker = true
        }
    }
    // Stores the chosen indexes sorted and maps them to catalog sessions, dropping out-of-range
    // ones; selectedReportSessions then drives appliedSessionIndexes, the available range and the
    // rows.
    val onApplyReportFilterSessions = { indexes: Set<Int> ->
        val ordered = indexes.sorted()
        reportFilterSessionIndexes.clear()
        reportFilterSessionIndexes.addAll(ordered)
        selectedReportSessions = ordered.mapNotNull { reportCatalog.getOrNull(it) }
        if (trainingDemoActive && dataForUi == null) {
            manager.ensureTrainingDemoPresentation()
        }
    }

    // Arguments are positional, so their order must match ReportScreenUiState's constructor;
    // timeFilterEnabled, timeFrom and timeTo are each passed twice.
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
        onApplyReportFilterSessions,
        lastFilePath,
        deviceTime,
    )
}
