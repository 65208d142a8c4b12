/*
 * Flattens session snapshots into row references that point at measurements by session and measure
 * index, rather than holding values. buildTableRows creates, filters and orders these rows. For
 * channel and derived columns its comparator calls valueByColumn, which reads the value from the
 * same DeviceData snapshot through channelValue for raw columns or derivedValue for computed ones.
 * A row's indices are therefore meaningful only against the data snapshot it was built from.
 */
package com.garvimex

import com.garvimex.common.dateTimeString
import com.garvimex.data.compareNullableDouble
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC
import com.garvimex.reports.dewPointPressureHpaOrNull

/**
 * Builds one row per measurement of the given sessions, filters them by timestamp text
 * and sorts them by the requested column.
 */
suspend fun buildTableRows(
    query: String,
    sort: DataTableSortState?,
    columnsSnapshot: List<DisplayColumn>,
    sessionsSnapshot: List<Pair<Int, SessionInfo>>,
    dataSnapshot: DeviceData,
    derivedCfg: DerivedHygroConfig?,
): List<TableRowRef> {
    val rows = buildList {
        // Two sessions with 3 and 2 measures yield rowNo 1 to 5, while measureIdx restarts as 0 to
        // 2 and then 0 to 1.
        var no = 1
        for ((sIdx, s) in sessionsSnapshot) {
            val sessionNo = dataSnapshot.catalogSessionNumber(s)
            for (ri in 0 until s.measuresCount.toInt()) {
                val dt = s.dateTimeForMeasureIndex(ri.toLong())
                add(
                    TableRowRef(
                        rowNo = no++,
                        sessionIdx = sIdx,
                        sessionDisplayNo = sessionNo,
                        measureIdx = ri,
                        ts = dt.dateTimeString(),
                        epochSec = dt.epochSecond
                    )
                )
            }
        }
    }
    // A blank query keeps every row; otherwise the match is a case-insensitive substring of the
    // formatted timestamp.
    val filtered = if (query.isBlank()) rows else rows.filter { it.ts.contains(query, ignoreCase = true) }
    // Without a sort state, rows keep build order: session order, then measure index.
    val s = sort ?: return filtered
    if (s.key == "no") {
        return if (s.ascending) filtered.sortedBy { it.rowNo } else filtered.sortedByDescending { it.rowNo }
    }
    if (s.key == "session") {
        return if (s.ascending) filtered.sortedBy { it.sessionDisplayNo } else filtered.sortedByDescending { it.sessionDisplayNo }
    }
    if (s.key == "time") {
        return if (s.ascending) filtered.sortedBy { it.epochSec } else filtered.sortedByDescending { it.epochSec }
    }
    if (s.key.startsWith("ch:") || s.key.startsWith("derived:")) {
        // Unmatched keys, like any other unknown key, leave the filtered order unchanged.
        val col = columnsSnapshot.firstOrNull { it.key == s.key } ?: return filtered
        // Values are recomputed on every comparison instead of being cached per row.
        return filtered.sortedWith { a, b ->
            compareNullableDouble(
                valueByColumn(derivedCfg, dataSnapshot, a, col),
                valueByColumn(derivedCfg, dataSnapshot, b, col),
                s.ascending
            )
        }
    }
    return filtered
}

/**
 * Turns a missing value into NaN for callers that need a plain Double, such as the pressure lookup
 * below.
 */
private fun dataPointOrNaN(row: TableRowRef, dataSnapshot: DeviceData, rawIdx: Int): Double =
    channelValue(dataSnapshot, row, rawIdx) ?: Double.NaN

// Raw channel value for the row; missing or NaN values are reported as null.
private fun channelValue(dataSnapshot: DeviceData, row: TableRowRef, ci: Int): Double? =
    dataSnapshot.sessions.getOrNull(row.sessionIdx)?.let { s ->
        dataSnapshot.data[s]?.getOrNull(ci)?.getOrNull(row.measureIdx)?.takeIf { !it.isNaN() }
    }

internal fun derivedValue(derivedCfg: DerivedHygroConfig?, dataSnapshot: DeviceData, row: TableRowRef, kind: String): Double? {
    // Without a config, or with temperature or humidity missing, every kind yields null.
    if (derivedCfg == null) return null
    val t = channelValue(dataSnapshot, row, derivedCfg.tempRawIdx) ?: return null
    val rh = channelValue(dataSnapshot, row, derivedCfg.rhRawIdx) ?: return null
    return when (kind) {
        "td" -> {
            // Dew point also needs a pressure; without one the result is null.
            val pHpa = dewPointPressureHpaOrNull(derivedCfg) { rawIdx -> dataPointOrNaN(row, dataSnapshot, rawIdx) }
                ?: return null
            calcDewPointC(t, rh, pHpa).takeIf { !it.isNaN() }
        }
        "ah" -> calcAbsoluteHumidityGm3(t, rh).takeIf { !it.isNaN() }
        else -> null
    }
}

private fun valueByColumn(derivedCfg: DerivedHygroConfig?, dataSnapshot: DeviceData, row: TableRowRef, col: DisplayColumn): Double? {
    if (col.isDerived) {
        // A missing derivedKind matches neither "td" nor "ah", so the value is null.
        return derivedValue(derivedCfg, dataSnapshot, row, col.derivedKind ?: "")
    }
    // A raw column without a channel index has no value.
    val ci = col.rawIdx ?: return null
    return channelValue(dataSnapshot, row, ci)
}
