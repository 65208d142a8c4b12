/*
 * Builds the report's data tab. A background computation projects the cached report rows onto the
 * visible channels, attaches a hazard threshold to each channel and applies the current sort, then
 * hands the result to ReportDataTable. The rows, filters, selection flags, raw channel indexes,
 * sort state and device type are the keys of that computation, so a change to any of them runs it
 * again. Sort clicks go up through onToggleSort, and the rows are only re-sorted when the caller
 * passes in a new reportTableSortState.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.isChannelNA
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.reportVisibleChannelPairs
import com.garvimex.reports.toRawHazardThreshold
import com.garvimex.theme.ContentLoadingSkeleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Вкладка «Данные»: оболочка + кэш [cachedRows] = raw (selIdx + колонка «№»). */
@Composable
internal fun ReportDataTableTabView(
    data: DeviceData,
    cachedRows: List<DataRow>,
    appliedChannelFilters: List<ChannelFilter>,
    appliedChannelSelected: List<Boolean>,
    channelRawIndexes: List<Int>,
    reportTableSortState: ReportDataTableSortState?,
    onToggleSort: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // produceState keeps its state when the keys change. After the first result, a rerun leaves
    // the previous table on screen until the new value is assigned, so only the initial null shows
    // the skeleton.
    val prepared by produceState<ReportDataTablePrepared?>(
        null,
        cachedRows,
        appliedChannelFilters,
        appliedChannelSelected,
        channelRawIndexes,
        reportTableSortState,
        data.deviceType,
    ) {
        value =
            withContext(Dispatchers.Default) {
                val selR = selectedRawChannelIndexes(appliedChannelSelected, channelRawIndexes)
                // Each pair holds a visible channel's raw index (first) and its channel (second).
                // The raw index is what addresses both the row values and the filters.
                val tblPairs = reportVisibleChannelPairs(data.deviceType, selR)
                val tblChs = tblPairs.map { it.second }
                val tblIdxMap = tblPairs.map { it.first }
                val devTypeTbl = data.deviceType
                val tblThr = tblChs.indices.map { i ->
                    val gi = tblIdxMap[i]
                    // getOrNull yields null when the filter list is shorter than the raw index,
                    // and that null is what toRawHazardThreshold receives.
                    toRawHazardThreshold(appliedChannelFilters.getOrNull(gi), devTypeTbl, gi)
                }
                // rowNo is the 1-based position in cachedRows before sorting, so sorting by "no"
                // ascending restores the cached order.
                val rawTableRows = cachedRows.mapIndexed { i, r ->
                    DataRow(
                        r.sessionNo,
                        r.time,
                        tblIdxMap.map { gi ->
                            val raw = if (gi in r.vals.indices) r.vals[gi] else Double.NaN
                            // A raw index past the end of the row's values becomes NaN. Readings
                            // that the device type marks as not available also become NaN, so both
                            // show as empty cells and sort as missing.
                            if (isChannelNA(raw, devTypeTbl)) Double.NaN else raw
                        }
                    ).let { row ->
                        ReportDataTableRow(rowNo = i + 1, row = row)
                    }
                }
                val tblRows = when {
                    reportTableSortState == null -> rawTableRows
                    reportTableSortState.key == "no" ->
                        if (reportTableSortState.ascending) rawTableRows.sortedBy { it.rowNo }
                        else rawTableRows.sortedByDescending { it.rowNo }
                    reportTableSortState.key == "time" ->
                        if (reportTableSortState.ascending) rawTableRows.sortedBy { it.row.time }
                        else rawTableRows.sortedByDescending { it.row.time }
                    reportTableSortState.key.startsWith("ch:") -> {
                        // The number after "ch:" is a visible column position, not a raw index:
                        // "ch:2" sorts by the third displayed channel. A non-numeric suffix leaves
                        // the rows unsorted, as does any unknown key.
                        val visible = reportTableSortState.key.substringAfter("ch:").toIntOrNull()
                        if (visible == null) rawTableRows
                        else {
                            fun valueAt(row: ReportDataTableRow): Double? =
                                row.row.vals.getOrNull(visible)?.takeIf { !it.isNaN() }
                            val sorted = rawTableRows.sortedWith(Comparator { a, b ->
                                val av = valueAt(a)
                                val bv = valueAt(b)
                                when {
                                    av == null && bv == null -> 0
                                    // Missing values compare greater than any number, so in
                                    // ascending order they come after all real readings.
                                    av == null -> 1
                                    bv == null -> -1
                                    else -> av.compareTo(bv)
                                }
                            })
                            // asReversed gives a reversed view of the already sorted list instead
                            // of sorting a second time.
                            if (reportTableSortState.ascending) sorted else sorted.asReversed()
                        }
                    }
                    else -> rawTableRows
                }
                ReportDataTablePrepared(
                    rows = tblRows,
                    channels = tblChs,
                    thresholds = tblThr,
                    deviceType = devTypeTbl,
                    rawChannelIndexes = tblIdxMap,
                )
            }
    }
    val p = prepared
    if (p == null) {
        ContentLoadingSkeleton(isDark, modifier)
        return
    }
    // Keyed on the sort state, so the table gets the same lambda until the sort changes.
    val sortDirectionFor = remember(reportTableSortState) {
        { key: String -> reportTableSortDirection(reportTableSortState, key) }
    }
    // The session number column is shown only for the ECLERK_M_2PT device type.
    ReportDataTable(
        rows = p.rows,
        channels = p.channels,
        thresholds = p.thresholds,
        deviceType = p.deviceType,
        rawChannelIndexes = p.rawChannelIndexes,
        sortDirectionFor = sortDirectionFor,
        onToggleSort = onToggleSort,
        showSessionColumn = p.deviceType == DeviceType.ECLERK_M_2PT,
        isDark = isDark,
        modifier = modifier,
    )
}
