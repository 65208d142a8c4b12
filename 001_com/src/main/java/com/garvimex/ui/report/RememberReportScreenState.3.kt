/*
 * Handles session selection for the report screen and wraps its Compose state holders in small
 * read and write helpers. Opening the picker shows it and fetches the session list only when none
 * is available. Confirming a selection stores the chosen sessions and their sorted indexes. Only
 * in live mode does it then ask the instrument for sessions the catalog lacks. setReportStatus
 * also shows a toast for each non-blank message.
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
import com.garvimex.theme.ActionToastController

/**
 * The picker is shown before the fetch, and the fetch runs only when the available list is empty,
 * so reopening it with sessions present sends no request.
 */
private fun openSessionPicker(
    manager: DeviceGateway,
    showReportFilterSessionPicker: MutableState<Boolean>,
    availableSessions: State<List<SessionInfo>>,
) {
    setShowReportFilterSessionPicker(showReportFilterSessionPicker, true)
    if (readAvailableSessions(availableSessions).isEmpty()) {
        manager.instrument.getSessions(false)
    }
}

/**
 * selected holds indexes into reportCatalog. Indexes past the catalog end are dropped from the
 * stored sessions but stay in reportFilterSessionIndexes and count as needing a load.
 */
private fun onSessionsSelected(
    reportFilterSessionIndexes: SnapshotStateList<Int>,
    reportSource: ReportSource,
    reportCatalog: List<SessionInfo>,
    manager: DeviceGateway,
    selectedReportSessions: MutableState<List<SessionInfo>?>,
    trainingDemoActive: State<Boolean>,
    data: DeviceData,
    selected: Set<Int>,
) {
    // An empty selection stores null, not an empty list. A selection whose indexes all fall
    // outside the catalog stores an empty list.
    setSelectedReportSessions(
        selectedReportSessions,
        if (selected.isNotEmpty()) {
            selected.sorted().mapNotNull { index -> reportCatalog.getOrNull(index) }
        } else {
            null
        },
    )
    reportFilterSessionIndexes.clear()
    reportFilterSessionIndexes.addAll(selected.sorted())
    // In training demo mode or with an offline device, the selection is only recorded and nothing
    // is requested.
    val orLiveMode = !readTrainingDemoActive(trainingDemoActive) && reportSource.offlineDevice == null
    if (!orLiveMode) return
    // An empty selection covers the whole catalog, so every entry is checked.
    val indicesToCheck = if (selected.isEmpty()) reportCatalog.indices.toSet() else selected
    // A session missing from the catalog or not loaded yet has to be fetched from the device.
    val needLoad = indicesToCheck.any { index ->
        val s = reportCatalog.getOrNull(index)
        s == null || !isCatalogSessionLoaded(s, data)
    }
    // An empty catalog, or no selection with something unloaded, triggers a full
    // getSessions(true). A selection with something unloaded requests just the selected indexes.
    // If everything is loaded, nothing is requested. Example: with a catalog of 3, selection {2,
    // 0} and session 2 unloaded, the call is getSessions(true, {2, 0}).
    if (reportCatalog.isNotEmpty() && (!needLoad || selected.isNotEmpty())) {
        if (needLoad) {
            manager.instrument.getSessions(true, selected)
        }
    } else {
        manager.instrument.getSessions(true)
    }
}

/**
 * These helpers only touch .value on the holder passed in, so callers hand over the holder itself
 * rather than a copied value.
 */
private fun readArchive(archive: State<DeviceData>): DeviceData {
    return archive.value
}

private fun readIsLoading(isLoading: State<Boolean>): Boolean {
    return isLoading.value
}

private fun readLoadingProgress(loadingProg: State<LoadingProgress>): LoadingProgress {
    return loadingProg.value
}

private fun readAvailableSessions(availableSessions: State<List<SessionInfo>>): List<SessionInfo> {
    return availableSessions.value
}

private fun readTrainingDemoActive(trainingDemoActive: State<Boolean>): Boolean {
    return trainingDemoActive.value
}

private fun readConnectedDevice(connectedDevice: State<Device?>): Device? {
    return connectedDevice.value
}

private fun readOfflineDevice(offlineDevice: State<Device?>): Device? {
    return offlineDevice.value
}

private fun readReportStatus(reportStatus: MutableState<String>): String {
    return reportStatus.value
}

private fun writeReportStatus(reportStatus: MutableState<String>, s: String) {
    reportStatus.value = s
}

/**
 * A blank message updates the status without a toast, which lets callers clear it quietly.
 */
private fun setReportStatus(reportStatus: MutableState<String>, msg: String) {
    writeReportStatus(reportStatus, msg)
    if (msg.isNotBlank()) ActionToastController.show(msg)
}

private fun readLastFilePath(lastFilePath: MutableState<String>): String {
    return lastFilePath.value
}

private fun writeLastFilePath(lastFilePath: MutableState<String>, s: String) {
    lastFilePath.value = s
}

/**
 * A whitespace-only pref counts as blank, so "  " falls back to the localized text for key in
 * appLang.
 */
private fun prefOrDefault(appLang: AppLanguage, pref: String, key: TrKey): String {
    val p = pref.takeIf { it.isNotBlank() }
    return p ?: I18n.string(appLang, key)
}

private fun readDocName(docName: MutableState<String>): String {
    return docName.value
}

private fun writeDocName(docName: MutableState<String>, s: String) {
    docName.value = s
}

private fun readObjName(objName: MutableState<String>): String {
    return objName.value
}

private fun writeObjName(objName: MutableState<String>, s: String) {
    objName.value = s
}

private fun readOrgName(orgName: MutableState<String>): String {
    return orgName.value
}

private fun writeOrgName(orgName: MutableState<String>, s: String) {
    orgName.value = s
}

private fun readExecutor(executor: MutableState<String>): String {
    return executor.value
}

private fun writeExecutor(executor: MutableState<String>, s: String) {
    executor.value = s
}

/**
 * The time filter flag and the from/to strings are separate holders written exactly as given, with
 * no parsing at this level.
 */
private fun readTimeFilterEnabled(timeFilterEnabled: MutableState<Boolean>): Boolean {
    return timeFilterEnabled.value
}

private fun writeTimeFilterEnabled(timeFilterEnabled: MutableState<Boolean>, z: Boolean) {
    timeFilterEnabled.value = z
}

private fun readEditedTimeFrom(editedTimeFrom: MutableState<String>): String {
    return editedTimeFrom.value
}

private fun writeEditedTimeFrom(editedTimeFrom: MutableState<String>, s: String) {
    editedTimeFrom.value = s
}

private fun readEditedTimeTo(editedTimeTo: MutableState<String>): String {
    return editedTimeTo.value
}

private fun writeEditedTimeTo(editedTimeTo: MutableState<String>, s: String) {
    editedTimeTo.value = s
}

/**
 * Each include flag is an independent boolean on its own holder.
 */
private fun readIncludeSummary(includeSummary: MutableState<Boolean>): Boolean {
    return includeSummary.value
}

private fun writeIncludeSummary(includeSummary: MutableState<Boolean>, z: Boolean) {
    includeSummary.value = z
}

private fun readIncludeChart(includeChart: MutableState<Boolean>): Boolean {
    return includeChart.value
}

private fun writeIncludeChart(includeChart: MutableState<Boolean>, z: Boolean) {
    includeChart.value = z
}

private fun readIncludeTable(includeTable: MutableState<Boolean>): Boolean {
    return includeTable.value
}

private fun writeIncludeTable(includeTable: MutableState<Boolean>, z: Boolean) {
    includeTable.value = z
}

private fun readIncludeViolations(includeViolations: MutableState<Boolean>): Boolean {
    return includeViolations.value
}

private fun writeIncludeViolations(includeViolations: MutableState<Boolean>, z: Boolean) {
    includeViolations.value = z
}
