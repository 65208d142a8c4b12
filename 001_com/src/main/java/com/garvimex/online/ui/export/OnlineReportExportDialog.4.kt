/*
 * Wraps the dialog's Compose state holders in small read and write functions and turns their
 * current values into one ReportSettings. The dialog owns the MutableState objects, and these
 * helpers only read or replace their values. buildSettings reads every holder once, adds the
 * chosen channel indexes and the device, and returns the result.
 */
package com.garvimex.online.ui.export

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.resolveReportExecutor
import com.garvimex.ui.report.selectedRawChannelIndexes

// Accessors for the export dialog's remembered state and the function that assembles the report settings.

private fun getPanelVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal, so code elsewhere in the package can show or hide the panel; writing a MutableState
 * causes composables that read it to recompose.
 */
internal fun setPanelVisible(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Uses intValue on MutableIntState, so the step number is read as a primitive Int with no boxing.
 */
private fun getStep(state: MutableIntState): Int = state.intValue

private fun setStep(state: MutableIntState, v: Int) {
    state.intValue = v
}

/**
 * Internal, so other code in the package can read the document name without going through
 * buildSettings.
 */
internal fun getDocName(state: MutableState<String>): String = state.value

private fun setDocName(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getObjName(state: MutableState<String>): String = state.value

private fun setObjName(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getOrgName(state: MutableState<String>): String = state.value

private fun setOrgName(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getExecutor(state: MutableState<String>): String = state.value

private fun setExecutor(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getIncludeSummary(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeSummary(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeChart(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeChart(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeTable(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeTable(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeViolations(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeViolations(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeDerivedDewPoint(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeDerivedDewPoint(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeDerivedAbsoluteHumidity(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeDerivedAbsoluteHumidity(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getTimeFilterEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setTimeFilterEnabled(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Holds an OnlineExportIntervalPreset value; buildSettings does not read it, and only the raw from
 * and to strings go into the settings.
 */
private fun getIntervalPreset(state: MutableState<OnlineExportIntervalPreset>): OnlineExportIntervalPreset =
    state.value

private fun setIntervalPreset(state: MutableState<OnlineExportIntervalPreset>, v: OnlineExportIntervalPreset) {
    state.value = v
}

private fun getTimeFrom(state: MutableState<String>): String = state.value

private fun setTimeFrom(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getTimeTo(state: MutableState<String>): String = state.value

private fun setTimeTo(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getExportError(state: MutableState<String>): String = state.value

/**
 * Internal, so the export path can write an error message into the dialog state for display.
 */
internal fun setExportError(state: MutableState<String>, v: String) {
    state.value = v
}

/**
 * Reads each state holder once when it is called, so the returned settings are a snapshot, and
 * edits made in the dialog afterwards do not reach it.
 */
internal fun buildSettings(
    channelSelected: List<Boolean>,
    reportData: DeviceData,
    channelFilters: List<ChannelFilter>,
    canShowDerivedHygro: Boolean,
    device: Device,
    appLang: AppLanguage,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
): ReportSettings {
    // Keeps only the first component of each UI channel entry, in entry order; for example,
    // entries (0, a) and (2, b) give [0, 2].
    val channelIndexes =
        reportData.deviceType
            .uiChannelEntries()
            .map { (index, _) -> index }
    // Passes the selection flags together with these raw indexes to selectedRawChannelIndexes, and
    // the result becomes selectedForExport.
    val selectedChannelIndexes = selectedRawChannelIndexes(channelSelected, channelIndexes)

    // channelFilters is copied with toList, so later changes to a mutable list passed in do not
    // alter these settings. The time strings are passed as raw text whatever timeFilterEnabled is.
    // Each derived hygro flag is ANDed with canShowDerivedHygro. For example, canShowDerivedHygro
    // false with the dew point box checked gives includeDerivedDewPoint = false.
    return ReportSettings(
        docName = getDocName(docName),
        objName = getObjName(objName),
        orgName = getOrgName(orgName),
        executor = resolveReportExecutor(getExecutor(executor)),
        channelFilters = channelFilters.toList(),
        timeFilterEnabled = getTimeFilterEnabled(timeFilterEnabled),
        fromRaw = getTimeFrom(timeFrom),
        toRaw = getTimeTo(timeTo),
        includeSummary = getIncludeSummary(includeSummary),
        includeChart = getIncludeChart(includeChart),
        includeTable = getIncludeTable(includeTable),
        includeViolations = getIncludeViolations(includeViolations),
        selectedForExport = selectedChannelIndexes,
        includeDerivedDewPoint = canShowDerivedHygro && getIncludeDerivedDewPoint(includeDerivedDewPoint),
        includeDerivedAbsoluteHumidity =
            canShowDerivedHygro && getIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidity),
        device = device,
        appLang = appLang,
    )
}
