/*
 * Holds the event handlers and state accessors for a report screen. Each on* handler receives the
 * Compose state holders it touches plus the new value, and writes through small read/write helpers
 * that only get or set `.value`. Most handlers are plain setters, but time-bound text is
 * canonicalized before it is stored. Enabling the time filter refills the bounds from the selected
 * sessions when either bound fails strict parsing. Changing the session selection updates the
 * filter indexes and the applied set, and may ask the device gateway to fetch sessions;
 * setReportStatus both stores a message and shows it as a toast.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.isCatalogSessionLoaded
import com.garvimex.hid.LoadingProgress
import com.garvimex.reports.canonicalizeReportIntervalWire
import com.garvimex.reports.parseReportIntervalInputStrict
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.theme.ActionToastController

/**
 * The document, object, organisation and executor text handlers store input exactly as typed,
 * unlike the time bounds, which are canonicalized first.
 */
private fun onDocNameChange(docName: MutableState<String>,text: String) {
    writeDocName(docName, text)
}

private fun onObjNameChange(objName: MutableState<String>,text: String) {
    writeObjName(objName, text)
}

private fun onOrgNameChange(orgName: MutableState<String>,text: String) {
    writeOrgName(orgName, text)
}

private fun onExecutorChange(executor: MutableState<String>,text: String) {
    writeExecutor(executor, text)
}

/**
 * Only the enable path touches the bounds: if `timeFrom` is "" (unparsable) while `timeTo` is
 * valid, both bounds are resynced from the selected sessions. When both parse, the user's text is
 * kept, and disabling leaves the bounds unchanged.
 */
private fun onTimeFilterEnabledChange(
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    reportFilterSessionIndexes: SnapshotStateList<Int>,
    data: State<DeviceData?>,
    timeFilterEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    if (enabled) {
        val fromOk = parseReportIntervalInputStrict(readTimeFrom(timeFrom)) != null
        val toOk = parseReportIntervalInputStrict(readTimeTo(timeTo)) != null
        if (!fromOk || !toOk) {
            syncIntervalToReportSessions(reportFilterSessionIndexes, data, timeFrom, timeTo)
        }
    }
    // The flag is written last, after any resync, in both the enable and disable cases.
    writeTimeFilterEnabled(timeFilterEnabled, enabled)
}

/**
 * Stores the canonical wire form rather than the raw keystrokes, so later strict parsing sees
 * normalized text.
 */
private fun onTimeFromChange(timeFrom: MutableState<String>,text: String) {
    writeTimeFrom(timeFrom, canonicalizeReportIntervalWire(text))
}

private fun onTimeToChange(timeTo: MutableState<String>,text: String) {
    writeTimeTo(timeTo, canonicalizeReportIntervalWire(text))
}

private fun onIncludeSummaryChange(includeSummary: MutableState<Boolean>,checked: Boolean) {
    writeIncludeSummary(includeSummary, checked)
}

private fun onIncludeChartChange(includeChart: MutableState<Boolean>,checked: Boolean) {
    writeIncludeChart(includeChart, checked)
}

private fun onIncludeTableChange(includeTable: MutableState<Boolean>,checked: Boolean) {
    writeIncludeTable(includeTable, checked)
}

private fun onIncludeViolationsChange(includeViolations: MutableState<Boolean>,checked: Boolean) {
    writeIncludeViolations(includeViolations, checked)
}

private fun onIncludeDerivedDewPointChange(includeDerivedDewPoint: MutableState<Boolean>,checked: Boolean) {
    writeIncludeDerivedDewPoint(includeDerivedDewPoint, checked)
}

private fun onIncludeDerivedAbsoluteHumidityChange(includeDerivedAbsoluteHumidity: MutableState<Boolean>,checked: Boolean) {
    writeIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidity, checked)
}

private fun onReportStatusChange(reportStatus: MutableState<String>,status: String) {
    setReportStatus(reportStatus, status)
}

/**
 * Forwards both the editable values and their applied counterparts to exportReport unchanged. The
 * kind is fixed to Xls, and only `format` varies between callers.
 */
private fun onExport(channels: List<ReportChannelMetaUi>,channelSelected: SnapshotStateList<Boolean>,appLang: AppLanguage,reportStatus: MutableState<String>,data: State<DeviceData?>,appliedSessionIndexes: MutableState<Set<Int>?>,showReportFilterSessionPicker: MutableState<Boolean>,channelRawIndexes: List<Int>,loadSimpleReportPrefs: Boolean,appliedChannelSelected: MutableState<SnapshotStateList<Boolean>?>,docName: MutableState<String>,objName: MutableState<String>,orgName: MutableState<String>,executor: MutableState<String>,appliedChannelFilters: MutableState<ReportChannelFilter?>,appliedTimeFilterEnabled: MutableState<Boolean>,appliedTimeFrom: MutableState<String>,appliedTimeTo: MutableState<String>,includeSummary: MutableState<Boolean>,includeChart: MutableState<Boolean>,includeTable: MutableState<Boolean>,includeViolations: MutableState<Boolean>,includeDerivedDewPoint: MutableState<Boolean>,includeDerivedAbsoluteHumidity: MutableState<Boolean>,uiDevice: State<Device>,lastFilePath: MutableState<String>,format: ReportXlsFormat,) {
    exportReport(
        channels = channels,
        channelSelected = channelSelected,
        appLang = appLang,
        reportStatus = reportStatus,
        data = data,
        appliedSessionIndexes = appliedSessionIndexes,
        showReportFilterSessionPicker = showReportFilterSessionPicker,
        channelRawIndexes = channelRawIndexes,
        loadSimpleReportPrefs = loadSimpleReportPrefs,
        appliedChannelSelected = appliedChannelSelected,
        docName = docName,
        objName = objName,
        orgName = orgName,
        executor = executor,
        appliedChannelFilters = appliedChannelFilters,
        appliedTimeFilterEnabled = appliedTimeFilterEnabled,
        appliedTimeFrom = appliedTimeFrom,
        appliedTimeTo = appliedTimeTo,
        includeSummary = includeSummary,
        includeChart = includeChart,
        includeTable = includeTable,
        includeViolations = includeViolations,
        includeDerivedDewPoint = includeDerivedDewPoint,
        includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
        uiDevice = uiDevice,
        lastFilePath = lastFilePath,
        kind = ReportExportKind.Xls,
        false,
        format = format
    )
}

/**
 * Opens the picker before any fetch. Sessions are requested without channel values only when the
 * list is empty, so reopening the picker with a known list sends no request.
 */
private fun onOpenSessionFilter(manager: DeviceGateway,showReportFilterSessionPicker: MutableState<Boolean>,availableSessions: State<List<SessionInfo>>) {
    writeShowReportFilterSessionPicker(showReportFilterSessionPicker, true)
    if (readAvailableSessions(availableSessions).isEmpty()) {
        manager.instrument.getSessions(includeChannelValues = false)
    }
}

private fun onShowSessionPickerChange(showSessionPicker: MutableState<Boolean>,shown: Boolean) {
    writeShowSessionPicker(showSessionPicker, shown)
}

private fun onShowReportFilterSessionPickerChange(showReportFilterSessionPicker: MutableState<Boolean>,shown: Boolean) {
    writeShowReportFilterSessionPicker(showReportFilterSessionPicker, shown)
}

private fun onReportTableSortChange(reportTableSortState: MutableState<ReportDataTableSortState>,state: ReportDataTableSortState) {
    writeReportTableSortState(reportTableSortState, state)
}

/**
 * Applies a session choice in one of two modes. In demo mode, only the local filter list changes.
 * Otherwise, the filter list and the applied set are updated, and the instrument is asked for
 * sessions whenever the catalog is empty or a chosen session is absent or not loaded.
 */
private fun onSessionSelectionChange(manager: DeviceGateway,reportFilterSessionIndexes: SnapshotStateList<Int>,availableSessions: State<List<SessionInfo>>,data: State<DeviceData?>,appliedSessionIndexes: MutableState<Set<Int>?>,selected: Set<Int>,) {
    val available = readAvailableSessions(availableSessions)
    // If the available list is empty, the catalog falls back to the sessions already held in the
    // device data, or to an empty list when that data is null.
    val catalog = available.ifEmpty { readData(data)?.sessions.orEmpty() }
    // In demo mode, an empty selection means every catalog index; the applied set is not written
    // and no request goes to the instrument.
    if (manager.trainingDemoIsActive.value) {
        val toUse = selected.ifEmpty { catalog.indices.toList() }
        reportFilterSessionIndexes.clear()
        reportFilterSessionIndexes.addAll(toUse)
    } else {
        reportFilterSessionIndexes.clear()
        if (selected.isNotEmpty()) {
            reportFilterSessionIndexes.addAll(selected)
        }
        // An empty selection is stored as null, not as an empty set.
        writeAppliedSessionIndexes(appliedSessionIndexes, if (selected.isNotEmpty()) selected else null)

        if (catalog.isEmpty()) {
            // Каталог пуст: запросить сеансы заново.
            manager.instrument.getSessions(includeChannelValues = true)
        } else {
            // With nothing selected, every catalog index is checked for loading.
            val indicesToCheck = selected.ifEmpty { catalog.indices.toSet() }
            // Загрузка нужна, если какого-либо сеанса нет в каталоге или он ещё не загружен.
            val needLoad =
                indicesToCheck.any { idx -> val s = catalog.getOrNull(idx) ?: return@any true
                    !isCatalogSessionLoaded(
                        s, readData(
                            data
                        )
                    )
                }
            if (needLoad) {
                // An empty selection reloads all sessions with channel values; otherwise only the
                // selected indices are requested.
                if (selected.isEmpty()) {
                    manager.instrument.getSessions(includeChannelValues = true)
                } else {
                    manager.instrument.getSessions(
                        includeChannelValues = true,
                        sessionIndicesToLoad = selected
                    )
                }
            }
        }
    }
}

private fun readReportStatus(state: MutableState<String>): String {
    return state.value
}

private fun writeReportStatus(state: MutableState<String>,s: String) {
    state.value = s
}

/**
 * The status is always written, but the toast is only shown for a non-blank message, so passing ""
 * clears the status silently.
 */
private fun setReportStatus(reportStatus: MutableState<String>,msg: String) {
    writeReportStatus(reportStatus, msg)
    if (msg.isNotBlank()) {
        ActionToastController.show(msg)
    }
}

private fun readLastFilePath(state: MutableState<String>): String {
    return state.value
}

private fun writeLastFilePath(state: MutableState<String>,s: String) {
    state.value = s
}

/**
 * Returns null while no device data is present; callers such as onSessionSelectionChange handle
 * null by using an empty session list.
 */
private fun readData(state: State<DeviceData?>): DeviceData? {
    return state.value
}

private fun readIsLoading(state: State<Boolean>): Boolean {
    return state.value
}

private fun readLoadingProg(state: State<LoadingProgress>): LoadingProgress {
    return state.value
}

private fun readAvailableSessions(state: State<List<SessionInfo>>): List<SessionInfo> {
    return state.value
}

private fun readTrainingDemoActive(state: State<Boolean>): Boolean {
    return state.value
}

private fun readUiDevice(state: State<Device>): Device {
    return state.value
}

/**
 * A blank preference falls back to the translated default for the current language. For example, "
 * " is blank, so I18n.string(appLang, key) is returned, while "Lab 1" is returned as is.
 */
private fun prefOrDefault(appLang: AppLanguage,pref: String,key: TrKey): String {
    return pref.takeIf { it.isNotBlank() } ?: I18n.string(appLang, key)
}

private fun readDocName(state: MutableState<String>): String {
    return state.value
}

private fun writeDocName(state: MutableState<String>,s: String) {
    state.value = s
}

private fun readObjName(state: MutableState<String>): String {
    return state.value
}

private fun writeObjName(state: MutableState<String>,s: String) {
    state.value = s
}

private fun readOrgName(state: MutableState<String>): String {
    return state.value
}

private fun writeOrgName(state: MutableState<String>,s: String) {
    state.value = s
}

private fun readExecutor(state: MutableState<String>): String {
    return state.value
}

private fun writeExecutor(state: MutableState<String>,s: String) {
    state.value = s
}

/**
 * Reads and writes the live filter flag; the value exportReport treats as applied is held
 * separately in `appliedTimeFilterEnabled`.
 */
private fun readTimeFilterEnabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeTimeFilterEnabled(state: MutableState<Boolean>,z: Boolean) {
    state.value = z
}

private fun readTimeFrom(state: MutableState<String>): String {
    return state.value
}

/**
 * Stores the bound exactly as given; canonicalization is done by onTimeFromChange before this
 * call, while the resync path writes through its own logic.
 */
private fun writeTimeFrom(state: MutableState<String>,s: String) {
    state.value = s
}
