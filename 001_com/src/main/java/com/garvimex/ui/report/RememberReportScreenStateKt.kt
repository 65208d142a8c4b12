/*
 * Drives report export from the report screen's Compose state: thin get/set helpers read and write
 * MutableState values, and the other functions combine them. exportReport runs three checks in a
 * fixed order: at least one channel picked, the sessions pass the session check, and no interval
 * error. It then builds ReportSettings from the current state through currentExportSettings, hands
 * them to runReportExport, and stores the returned status and file path back into state.
 * applyChannelFiltersFromDevice separately rewrites the per-channel filters from the device
 * configuration.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.reports.checkSessionsForReportExport
import com.garvimex.tryOpenExportedReport
import java.time.Instant

/**
 * Each get/set pair only reads or writes the value of the given MutableState, so callers can pass
 * the state holders down instead of plain values, and a write notifies Compose readers of that
 * state.
 */
private fun getIncludeDerivedDewPoint(includeDerivedDewPoint: MutableState<Boolean>): Boolean = includeDerivedDewPoint.value

private fun setIncludeDerivedDewPoint(includeDerivedDewPoint: MutableState<Boolean>, value: Boolean) { includeDerivedDewPoint.value = value }

private fun getIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidity: MutableState<Boolean>): Boolean = includeDerivedAbsoluteHumidity.value

private fun setIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidity: MutableState<Boolean>, value: Boolean) { includeDerivedAbsoluteHumidity.value = value }

private fun getSelectedReportSessions(selectedReportSessions: MutableState<List<SessionInfo>>): List<SessionInfo> = selectedReportSessions.value

private fun setSelectedReportSessions(selectedReportSessions: MutableState<List<SessionInfo>>, list: List<SessionInfo>) { selectedReportSessions.value = list }

private fun getShowSessionPicker(showSessionPicker: MutableState<Boolean>): Boolean = showSessionPicker.value

private fun setShowSessionPicker(showSessionPicker: MutableState<Boolean>, value: Boolean) { showSessionPicker.value = value }

private fun getShowReportFilterSessionPicker(showReportFilterSessionPicker: MutableState<Boolean>): Boolean = showReportFilterSessionPicker.value

private fun setShowReportFilterSessionPicker(showReportFilterSessionPicker: MutableState<Boolean>, value: Boolean) { showReportFilterSessionPicker.value = value }

private fun getReportTableSortState(reportTableSortState: MutableState<ReportDataTableSortState>): ReportDataTableSortState = reportTableSortState.value

private fun setReportTableSortState(reportTableSortState: MutableState<ReportDataTableSortState>, state: ReportDataTableSortState) { reportTableSortState.value = state }

// Channels not selected for the report keep the device thresholds but are disabled.
private fun applyChannelFiltersFromDevice(
    uiDevice: Device?,
    reportUiEntries: List<Pair<Int, DeviceChannel>>,
    channelFilters: SnapshotStateList<ChannelFilter>,
    channelSelected: SnapshotStateList<Boolean>,
    manager: DeviceGateway,
) {
    // With no device there is nothing to copy, so the filters are left as they are.
    val dev = uiDevice ?: return
    // Devices where supportsLegacyHazardExid is false, or an empty entry list, also leave the
    // filters and the violation thresholds untouched.
    if (!dev.supportsLegacyHazardExid() || reportUiEntries.isEmpty()) return
    val fromDevice = DeviceHazardCodec.toChannelFilters(dev.config, dev.type, reportUiEntries)
    for (uiIdx in channelFilters.indices) {
        // Positions the codec did not return get a default ChannelFilter; with 4 filters and 3
        // decoded entries, index 3 becomes ChannelFilter().
        val base = fromDevice.getOrElse(uiIdx) { ChannelFilter() }
        // A missing selection flag counts as selected, so that channel keeps its decoded filter
        // enabled.
        val inReport = channelSelected.getOrElse(uiIdx) { true }
        // Only existing indices are replaced, so the list never grows or shrinks here.
        channelFilters[uiIdx] = if (inReport) base else base.copy(enabled = false)
    }
    // The threshold sync runs only after the filters were rewritten, never on the early returns
    // above.
    manager.hazard.syncViolationThresholdsFromDeviceConfig()
}

private fun requireDataForReportExport(
    data: DeviceData,
    appliedSessionIndexes: Set<Int>,
    appLang: AppLanguage,
    reportStatus: MutableState<String>,
    showReportFilterSessionPicker: MutableState<Boolean>,
): DeviceData? {
    val check = checkSessionsForReportExport(data, appliedSessionIndexes)
    if (!check.ok) {
        // If the check gives no message key, the status is set to an empty string rather than left
        // unchanged.
        setReportStatus(reportStatus, check.messageKey?.let { I18n.string(appLang, it) }.orEmpty())
        // The session picker is opened so the sessions can be changed, and the null return tells
        // the caller to stop the export.
        setShowReportFilterSessionPicker(showReportFilterSessionPicker, true)
        return null
    }
    // On success the same data object is returned without changes.
    return data
}

private fun getCachedRows(cachedRows: MutableState<List<DataRow>>): List<DataRow> = cachedRows.value

private fun setCachedRows(cachedRows: MutableState<List<DataRow>>, rows: List<DataRow>) { cachedRows.value = rows }

private fun getDeviceTime(deviceTime: State<Instant>): Instant = deviceTime.value

private fun currentExportSettings(
    appliedChannelSelected: List<Boolean>,
    channelRawIndexes: List<Int>,
    appliedChannelFilters: List<ChannelFilter>,
    timeFrom: String,
    timeTo: String,
    loadSimpleReportPrefs: Boolean,
    appliedSessionIndexes: Set<Int>,
    uiDevice: Device?,
    appLang: AppLanguage,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    useSectionChoices: Boolean = false,
): ReportSettings {
    val selChIdx = selectedRawChannelIndexes(appliedChannelSelected, channelRawIndexes)
    // When useSectionChoices is false, the summary, chart, table and violations sections are all
    // forced on whatever their state says. When loadSimpleReportPrefs is true, both derived
    // columns are forced off. For example, with (false, true) the four sections are on and dew
    // point and absolute humidity are off.
    return buildReportSettings(
        docName = getDocName(docName),
        objName = getObjName(objName),
        orgName = getOrgName(orgName),
        executor = getExecutor(executor),
        channelFilters = appliedChannelFilters,
        timeFilterEnabled = getTimeFilterEnabled(timeFilterEnabled),
        timeFrom = timeFrom,
        timeTo = timeTo,
        includeSummary = if (useSectionChoices) getIncludeSummary(includeSummary) else true,
        includeChart = if (useSectionChoices) getIncludeChart(includeChart) else true,
        includeTable = if (useSectionChoices) getIncludeTable(includeTable) else true,
        includeViolations = if (useSectionChoices) getIncludeViolations(includeViolations) else true,
        includeDerivedDewPoint = if (loadSimpleReportPrefs) false else getIncludeDerivedDewPoint(includeDerivedDewPoint),
        includeDerivedAbsoluteHumidity = if (loadSimpleReportPrefs) false else getIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidity),
        selectedChannelIndexes = selChIdx,
        selectedSessionIndexes = appliedSessionIndexes,
        uiDevice = uiDevice,
        appLang = appLang,
    )
}

private fun exportReport(
    channels: List<DeviceChannel>,
    channelSelected: SnapshotStateList<Boolean>,
    appLang: AppLanguage,
    intervalError: TrKey?,
    uiDevice: Device?,
    reportStatus: MutableState<String>,
    data: DeviceData,
    appliedSessionIndexes: Set<Int>,
    showReportFilterSessionPicker: MutableState<Boolean>,
    appliedChannelSelected: List<Boolean>,
    channelRawIndexes: List<Int>,
    appliedChannelFilters: List<ChannelFilter>,
    timeFrom: String,
    timeTo: String,
    loadSimpleReportPrefs: Boolean,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    lastFilePath: MutableState<String>,
    kind: ReportExportKind,
    useSectionChoices: Boolean,
    xlsFormat: ReportXlsFormat = ReportXlsFormat.Modern,
) {
    // Only the first channels.size flags are checked, so with 3 channels and flags [false, false,
    // false, true] the export stops. With no channels the check is skipped.
    if (channels.isNotEmpty() && channelSelected.take(channels.size).none { it }) {
        setReportStatus(reportStatus, I18n.string(appLang, TrKey.REPORT_NO_CHANNEL_SELECTED))
        return
    }
    // The session check runs after the channel check, so the picker opens only when a channel is
    // selected. A null result ends the export with the status already set.
    val curData = requireDataForReportExport(data, appliedSessionIndexes, appLang, reportStatus, showReportFilterSessionPicker)
        ?: return
    // An interval error is reported only after the channels and sessions pass. Its key is
    // translated into the status and nothing is exported.
    if (intervalError != null) {
        setReportStatus(reportStatus, I18n.string(appLang, intervalError))
        return
    }
    // Settings are rebuilt from the state values at the moment of export, and the document name is
    // also passed on its own next to them.
    val outcome = runReportExport(
        kind,
        curData,
        currentExportSettings(
            appliedChannelSelected,
            channelRawIndexes,
            appliedChannelFilters,
            timeFrom,
            timeTo,
            loadSimpleReportPrefs,
            appliedSessionIndexes,
            uiDevice,
            appLang,
            docName,
            objName,
            orgName,
            executor,
            timeFilterEnabled,
            includeSummary,
            includeChart,
            includeTable,
            includeViolations,
            includeDerivedDewPoint,
            includeDerivedAbsoluteHumidity,
            useSectionChoices,
        ),
        getDocName(docName),
        uiDevice,
        appLang,
        xlsFormat,
    )
    // The outcome status is written whether or not a file was produced.
    setReportStatus(reportStatus, outcome.status)
    // Only when a file exists is its absolute path stored and an attempt made to open it.
    outcome.file?.let {
        setLastFilePath(lastFilePath, it.absolutePath)
        tryOpenExportedReport(it)
    }
}
