/*
 * Renders the data screen's measurement table inside a Compose column and picks one of four
 * states: a not-loaded placeholder, a loading skeleton, a "no measurements" message, or a
 * scrollable lazy list followed by a row-count footer. Header cells read and toggle sorting
 * through sortDirectionFor and toggleSort on the retained navigation state. Each row finds its
 * session's per-channel arrays for raw values, or calls derivedValue for derived columns. Each
 * value is then checked against hazard thresholds held in a State, which are reached through the
 * raw-to-UI channel index map. The private getters at the end unwrap State holders.
 */
@file:JvmName("DataScreenKt")
@file:JvmMultifileClass

package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.theme.ContentLoadingSkeleton
import com.garvimex.theme.DS
import com.garvimex.ui.PlatformVerticalScrollbar
import com.garvimex.ui.data.DataNotLoadedPlaceholder
import com.garvimex.ui.data.DataTableHeaderCell

/**
 * Table card of the data screen: sortable header, measurement rows with
 * derived and threshold-aware values, and the empty / loading states.
 */
@Composable
internal fun ColumnScope.DataScreenTable(
    data: DeviceData,
    isDark: Boolean,
    retained: DataNavigationRetained,
    tableRows: List<TableRowRef>?,
    tableMeasurementsLoaded: Boolean,
    tableBuilding: Boolean,
    displayColumns: List<DisplayColumn>,
    rawToUiIndex: Map<Int, Int>,
    chartViolationThresholds: State<List<HazardThreshold?>>,
    derivedCfg: DerivedHygroConfig?,
    onOpenSessionPicker: () -> Unit
) {
    // The measurements-loaded check comes first, so the header is drawn only once measurements
    // exist. The placeholder takes weight 1f, so it fills the column's remaining height, and it
    // receives the session-picker callback.
    if (!tableMeasurementsLoaded) {
        DataNotLoadedPlaceholder(
            isDark,
            onOpenSessionPicker,
            Modifier.weight(1f).fillMaxHeight(),
        )
    } else {
    // Table header
        Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DS.tableHeaderBg(isDark))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These header weights (0.4, 0.8, 1.6, then 1.0 per measurement column) must match the
        // weights of the row cells below, or the headers stop lining up with their columns. Each
        // sort key literal appears twice, in sortDirectionFor and toggleSort, and the two must
        // stay identical.
        DataTableHeaderCell(text = t(TrKey.DATA_COL_NO), weight = 0.4f,
            sortDirection = sortDirectionFor(retained, "no"),
            onClick = { toggleSort(retained, "no") })
        DataTableHeaderCell(text = t(TrKey.DATA_COL_SESSION), weight = 0.8f,
            sortDirection = sortDirectionFor(retained, "session"),
            onClick = { toggleSort(retained, "session") })
        DataTableHeaderCell(text = t(TrKey.DATA_COL_TIME), weight = 1.6f,
            sortDirection = sortDirectionFor(retained, "time"),
            onClick = { toggleSort(retained, "time") })
        // Measurement columns (raw + derived): derived ones are tinted, raw ones white.
        displayColumns.forEach { col ->
            DataTableHeaderCell(
                text = col.title, weight = 1.0f,
                color = if (col.isDerived) Color(0xFFBFDBFE) else Color.White,
                sortDirection = sortDirectionFor(retained, col.key),
                onClick = { toggleSort(retained, col.key) },
            )
        }
    }

    // Rows are listed only once building has finished and a list exists. A null list with building
    // already finished also falls through to the loading skeleton in the outer else.
    if (!tableBuilding && tableRows != null) {
        // An empty list shows only the centered message; the footer row count is skipped in this
        // branch.
        if (tableRows.isEmpty()) {
            // No rows: centered placeholder text.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = t(TrKey.DATA_NO_MEASUREMENTS),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // The same list state drives both the LazyColumn and the overlaid scrollbar, so the
            // two stay in sync. Because it is remembered inside this branch, the scroll position
            // resets whenever the list leaves and re-enters composition, for example on an empty
            // result.
            val tableListState = rememberLazyListState()
            // Table content with vertical scroll
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(DS.surface(isDark))
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = tableListState,
                ) {
                    // The item key joins session and measurement indices, for example session 2,
                    // measure 15 gives "2-15". LazyColumn requires unique keys, so each pair may
                    // appear at most once in tableRows.
                    items(
                        count = tableRows.size,
                        key = { idx ->
                            val r = tableRows[idx]
                            "${r.sessionIdx}-${r.measureIdx}"
                        }
                    ) { index ->
                        val rowRef = tableRows[index]
                        // The stripe follows the position in the current list, not rowNo, so
                        // stripes keep alternating after any sort.
                        val isEven = index % 2 == 0
                        val rowBg = if (isEven) DS.surface(isDark) else DS.container(isDark).copy(alpha = 0.5f)

                        // Raw values come from per-channel DoubleArray columns (rawIdx → column);
                        // an out-of-range index or NaN reads as null → cell shows "—".
                        val session = data.sessions.getOrNull(rowRef.sessionIdx)
                        // Sessions are looked up by position and then used as map keys into
                        // data.data. An unknown index yields null columns, which makes every raw
                        // cell in the row read as null.
                        val sessionCols = if (session != null) data.data[session] else null
                        val i = rowRef.measureIdx

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(rowBg)
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "${rowRef.rowNo}",
                                color = DS.textMuted(isDark),
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(0.4f)
                            )
                            Text(
                                text = "${rowRef.sessionDisplayNo}",
                                color = DS.textMuted(isDark),
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(0.8f),
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                text = rowRef.ts,
                                color = DS.textPrimary(isDark),
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1.6f),
                                fontWeight = FontWeight.Medium
                            )
                            // Measurement cells follow displayColumns.
                            displayColumns.forEach { col ->
                                val raw: Double? = if (col.isDerived) {
                                    // Derived cells skip the arrays entirely; the value comes from
                                    // derivedValue, which takes the config, the device data and
                                    // the row reference, with a null derivedKind passed as empty.
                                    derivedValue(derivedCfg, data, rowRef, col.derivedKind.orEmpty())
                                } else {
                                    // A missing rawIdx becomes -1 so that getOrNull returns null
                                    // and the cell shows a dash.
                                    val rawIdx = col.rawIdx ?: -1
                                    // A measureIdx beyond the array length yields NaN, which is
                                    // then dropped. For example, with an array of 10 values and i
                                    // = 12, the cell reads NaN, then null, then "—".
                                    sessionCols?.getOrNull(rawIdx)?.getOrElse(i) { Double.NaN }?.takeIf { !it.isNaN() }
                                }
                                // Threshold is looked up via the raw → UI channel index;
                                // NA values never count as a violation.
                                val rawIdx = col.rawIdx
                                // Thresholds are indexed by UI channel, not raw channel. Without a
                                // mapping, or with a UI index past the list's end, thr stays null.
                                // The State is read here, inside the row, so the row composes
                                // against the current threshold list.
                                val thr = rawIdx?.let { rawToUiIndex[it] }
                                    ?.let { readChartViolationThresholds(chartViolationThresholds).getOrNull(it) }
                                // A cell violates only when it has a raw channel index and a
                                // value, the value is not the channel's NA marker, and
                                // violatesHazard agrees. A column with no rawIdx is never drawn
                                // red.
                                val violates = rawIdx != null && raw != null
                                    && !isChannelNA(raw, data.deviceType, rawIdx)
                                    && violatesHazard(thr, raw)
                                // Derived values use display precision, raw ones the channel's
                                // own format; missing values show a dash.
                                val valStr = when {
                                    // Null covers three cases: a missing session, an out-of-range
                                    // index and NaN.
                                    raw == null -> "—"
                                    // Derived values always use display precision, even when the
                                    // column also has a rawIdx.
                                    col.isDerived -> formatByDisplayPrecision(raw)
                                    // Raw values are formatted per device type and channel, so the
                                    // same number can print differently on different channels.
                                    rawIdx != null -> formatChannelValue(raw, data.deviceType, rawIdx)
                                    else -> "—"
                                }
                                // Violating cells are drawn in red.
                                Text(
                                    text = valStr,
                                    color = if (violates) DS.red600 else DS.textPrimary(isDark),
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.weight(1.0f),
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    // The divider is emitted inside each item after its row, so every row,
                    // including the last, ends with one.
                    HorizontalDivider(
                        color = DS.border(isDark).copy(alpha = 0.5f)
                    )
                    }
                }
                // Scrollbar overlaid on the right edge.
                PlatformVerticalScrollbar(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight(),
                    tableListState,
                )
            }

                // Section info
            // "Rows X-Y of Z"
            val pageTo = tableRows.size
            // In this branch the list is never empty, so pageFrom is always 1 and pageTo equals
            // the row count. The footer therefore reports all rows as shown, for example 1–250 of
            // 250.
            val pageFrom = if (pageTo > 0) 1 else 0
            // The footer is a sibling of the weighted Box, so it keeps its natural height below
            // the scrolling area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.container(isDark))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The format key receives three arguments: first row, last row and total.
                Text(
                    text = t(TrKey.DATA_TABLE_ROWS_SHOWN_FMT, pageFrom, pageTo, tableRows.size),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        } else {
            // Rows are still being built or not available yet: show the loading skeleton.
            ContentLoadingSkeleton(
                isDark = isDark,
                modifier = Modifier.weight(1f).fillMaxWidth().fillMaxHeight(),
            )
        }
    }

}

// Getters for the screen's delegated state values.

private fun readDataState(dataState: State<DataState>): DataState = dataState.value

private fun readDisplayUnitsEpoch(source: State<Long>): Long = source.value

/**
 * Used by the row cells to pull the current threshold list from its State holder.
 */
private fun readChartViolationThresholds(source: State<List<HazardThreshold?>>): List<HazardThreshold?> = source.value

private fun readAvailableSessions(source: State<List<SessionInfo>>): List<SessionInfo> = source.value

private fun readLastSessionError(source: State<String?>): String? = source.value
