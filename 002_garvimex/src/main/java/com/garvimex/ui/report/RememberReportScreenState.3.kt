/*
 * Keeps the report screen's settings in Compose MutableState holders behind plain read and write
 * functions, so every change goes through a value assignment that observers of that state can see.
 * The simple pairs cover the interval text, the include flags, the applied filter copies, picker
 * visibility and the table sort. Two functions act on shared lists and state. One overwrites each
 * channel filter in place from the connected device's hazard configuration and then has the
 * gateway resync violation thresholds. The other recomputes the interval inputs from the loaded
 * session data and the chosen session indexes.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.formatReportIntervalInput

// Getter and setter pairs for the report screen's saved flags and values, and
// the functions that apply channel filters from a device and sync the time
// interval to the selected sessions.

private fun readTimeTo(timeToDelegate: MutableState<String>): String = timeToDelegate.value

/**
 * Also called by the interval sync below, which writes the formatted latest session end here.
 */
private fun writeTimeTo(timeToDelegate: MutableState<String>, timeTo: String) {
    timeToDelegate.value = timeTo
}

private fun readIncludeSummary(includeSummaryDelegate: MutableState<Boolean>): Boolean = includeSummaryDelegate.value

private fun writeIncludeSummary(includeSummaryDelegate: MutableState<Boolean>, includeSummary: Boolean) {
    includeSummaryDelegate.value = includeSummary
}

private fun readIncludeChart(includeChartDelegate: MutableState<Boolean>): Boolean = includeChartDelegate.value

private fun writeIncludeChart(includeChartDelegate: MutableState<Boolean>, includeChart: Boolean) {
    includeChartDelegate.value = includeChart
}

private fun readIncludeTable(includeTableDelegate: MutableState<Boolean>): Boolean = includeTableDelegate.value

private fun writeIncludeTable(includeTableDelegate: MutableState<Boolean>, includeTable: Boolean) {
    includeTableDelegate.value = includeTable
}

private fun readIncludeViolations(includeViolationsDelegate: MutableState<Boolean>): Boolean =
    includeViolationsDelegate.value

private fun writeIncludeViolations(includeViolationsDelegate: MutableState<Boolean>, includeViolations: Boolean) {
    includeViolationsDelegate.value = includeViolations
}

private fun readIncludeDerivedDewPoint(includeDerivedDewPointDelegate: MutableState<Boolean>): Boolean =
    includeDerivedDewPointDelegate.value

private fun writeIncludeDerivedDewPoint(
    includeDerivedDewPointDelegate: MutableState<Boolean>,
    includeDerivedDewPoint: Boolean
) {
    includeDerivedDewPointDelegate.value = includeDerivedDewPoint
}

private fun readIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidityDelegate: MutableState<Boolean>): Boolean =
    includeDerivedAbsoluteHumidityDelegate.value

private fun writeIncludeDerivedAbsoluteHumidity(
    includeDerivedAbsoluteHumidityDelegate: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: Boolean
) {
    includeDerivedAbsoluteHumidityDelegate.value = includeDerivedAbsoluteHumidity
}

/**
 * The held value is a read-only List, so a changed filter set has to be written as a whole new
 * list through the matching setter.
 */
private fun readAppliedChannelFilters(appliedChannelFiltersDelegate: MutableState<List<ChannelFilter>>): List<ChannelFilter> =
    appliedChannelFiltersDelegate.value

private fun writeAppliedChannelFilters(
    appliedChannelFiltersDelegate: MutableState<List<ChannelFilter>>,
    appliedChannelFilters: List<ChannelFilter>
) {
    appliedChannelFiltersDelegate.value = appliedChannelFilters
}

private fun readAppliedChannelSelected(appliedChannelSelectedDelegate: MutableState<List<Boolean>>): List<Boolean> =
    appliedChannelSelectedDelegate.value

private fun writeAppliedChannelSelected(
    appliedChannelSelectedDelegate: MutableState<List<Boolean>>,
    appliedChannelSelected: List<Boolean>
) {
    appliedChannelSelectedDelegate.value = appliedChannelSelected
}

private fun readAppliedTimeFilterEnabled(appliedTimeFilterEnabledDelegate: MutableState<Boolean>): Boolean =
    appliedTimeFilterEnabledDelegate.value

private fun writeAppliedTimeFilterEnabled(
    appliedTimeFilterEnabledDelegate: MutableState<Boolean>,
    appliedTimeFilterEnabled: Boolean
) {
    appliedTimeFilterEnabledDelegate.value = appliedTimeFilterEnabled
}

private fun readAppliedTimeFrom(appliedTimeFromDelegate: MutableState<String>): String = appliedTimeFromDelegate.value

private fun writeAppliedTimeFrom(appliedTimeFromDelegate: MutableState<String>, appliedTimeFrom: String) {
    appliedTimeFromDelegate.value = appliedTimeFrom
}

private fun readAppliedTimeTo(appliedTimeToDelegate: MutableState<String>): String = appliedTimeToDelegate.value

private fun writeAppliedTimeTo(appliedTimeToDelegate: MutableState<String>, appliedTimeTo: String) {
    appliedTimeToDelegate.value = appliedTimeTo
}

/**
 * A Set, unlike the live SnapshotStateList of indexes used by the interval sync, so repeated
 * indexes collapse to one entry.
 */
private fun readAppliedSessionIndexes(appliedSessionIndexesDelegate: MutableState<Set<Int>>): Set<Int> =
    appliedSessionIndexesDelegate.value

private fun writeAppliedSessionIndexes(
    appliedSessionIndexesDelegate: MutableState<Set<Int>>,
    appliedSessionIndexes: Set<Int>
) {
    appliedSessionIndexesDelegate.value = appliedSessionIndexes
}

private fun readShowSessionPicker(showSessionPickerDelegate: MutableState<Boolean>): Boolean =
    showSessionPickerDelegate.value

private fun writeShowSessionPicker(showSessionPickerDelegate: MutableState<Boolean>, showSessionPicker: Boolean) {
    showSessionPickerDelegate.value = showSessionPicker
}

private fun readShowReportFilterSessionPicker(showReportFilterSessionPickerDelegate: MutableState<Boolean>): Boolean =
    showReportFilterSessionPickerDelegate.value

private fun writeShowReportFilterSessionPicker(
    showReportFilterSessionPickerDelegate: MutableState<Boolean>,
    showReportFilterSessionPicker: Boolean
) {
    showReportFilterSessionPickerDelegate.value = showReportFilterSessionPicker
}

/**
 * Null is a legal value here and is stored as given.
 */
private fun readReportTableSortState(
    reportTableSortStateDelegate: MutableState<ReportDataTableSortState?>
): ReportDataTableSortState? = reportTableSortStateDelegate.value

private fun writeReportTableSortState(
    reportTableSortStateDelegate: MutableState<ReportDataTableSortState?>,
    reportTableSortState: ReportDataTableSortState?
) {
    reportTableSortStateDelegate.value = reportTableSortState
}

// Replaces the channel filters with the device's legacy hazard settings; channels left
// out of the report keep the device values but are switched off.
private fun applyChannelFiltersFromDevice(
    reportUiEntries: List<Pair<Int, DeviceChannel>>,
    channelFilters: SnapshotStateList<ChannelFilter>,
    channelSelected: SnapshotStateList<Boolean>,
    manager: DeviceGateway,
    uiDeviceDelegate: State<Device?>
) {
    // Each guard returns before any filter is touched, so with no device, no legacy hazard support
    // or no report entries the lists stay as they were and thresholds are not resynced.
    val dev = readUiDevice(uiDeviceDelegate) ?: return
    if (!dev.supportsLegacyHazardExid()) return
    if (reportUiEntries.isEmpty()) return
    val legacy = DeviceHazardCodec.toChannelFilters(dev.config, dev.type, reportUiEntries)
    // The loop runs over the existing filter list, so its length never changes. Extra legacy
    // entries are dropped and missing ones become a default ChannelFilter(). For example, 4
    // filters and 3 legacy entries give index 3 a default filter.
    val n = channelFilters.size
    for (i in 0 until n) {
        val base = legacy.getOrElse(i) { ChannelFilter() }
        // A selection list shorter than the filter list counts the missing positions as in the
        // report, so they take the device values unchanged.
        val inReport = channelSelected.getOrElse(i) { true }
        // Each assignment is a separate indexed write into the snapshot list rather than a single
        // replacement of the whole list.
        channelFilters[i] = if (inReport) base else base.copy(included = false)
    }
    // Runs only after the loop, once all three guards have passed.
    manager.hazard.syncViolationThresholdsFromDeviceConfig()
}

// Sets the interval inputs to the earliest start and latest end of the chosen sessions,
// or of all loaded sessions when none of the chosen ones are available.
private fun syncIntervalToReportSessions(
    reportFilterSessionIndexes: SnapshotStateList<Int>,
    dataDelegate: State<DeviceData?>,
    timeFromDelegate: MutableState<String>,
    timeToDelegate: MutableState<String>
) {
    // With no data loaded, the session list is empty, so both interval inputs are written blank.
    val data = readData(dataDelegate)
    val loadedSessions = data?.sessions ?: emptyList()
    // Indexes outside the loaded range are dropped by getOrNull. For example, indexes [0, 5] with
    // 2 loaded sessions keep only session 0, while [7] alone yields nothing and falls back to all
    // loaded sessions. A repeated index adds the same session twice, which does not change the min
    // or max.
    val effectiveSessions = if (reportFilterSessionIndexes.isEmpty()) {
        loadedSessions
    } else {
        reportFilterSessionIndexes.mapNotNull { loadedSessions.getOrNull(it) }
    }.ifEmpty { loadedSessions }

    // Start and end are picked independently, so the earliest start and the latest end may come
    // from different sessions.
    writeTimeFrom(
        timeFromDelegate,
        effectiveSessions.minByOrNull { it.startDateTime }?.startDateTime?.let(::formatReportIntervalInput).orEmpty()
    )
    // Picks the session with the greatest endDateTime, not the one that starts last, so a long
    // early session can still set the end bound.
    writeTimeTo(
        timeToDelegate,
        effectiveSessions.maxByOrNull { it.endDateTime }?.endDateTime?.let(::formatReportIntervalInput).orEmpty()
    )
}
