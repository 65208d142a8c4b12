/*
 * Turns report rows into Plotly chart inputs with row index as x: a y series split by session,
 * session boundary positions, time tick labels and runs of missing values.
 */
package com.garvimex.reports

import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun buildReportPlotlySeries(
    rows: List<DataRow>,
    yAtRow: (Int) -> Double?,
): List<ReportPlotlyPoint> {
    if (rows.isEmpty()) return emptyList()
    val out = ArrayList<ReportPlotlyPoint>(rows.size + 8)
    for (i in rows.indices) {
        // A null-y point at i - 0.5 breaks the line between sessions; for example, sessions 1, 1,
        // 2 insert (1.5, null) before index 2.
        if (i > 0 && rows[i].sessionNo != rows[i - 1].sessionNo) {
            out += ReportPlotlyPoint(i - 0.5, null)
        }
        out += ReportPlotlyPoint(i.toDouble(), yAtRow(i))
    }
    return out
}

fun reportPlotlySessionBoundaryX(rows: List<DataRow>): List<Double> {
    if (rows.size < 2) return emptyList()
    val out = ArrayList<Double>(4)
    for (i in 1 until rows.size) {
        if (rows[i].sessionNo != rows[i - 1].sessionNo) out += i - 0.5
    }
    return out
}

fun reportPlotlyTickAxis(
    rows: List<DataRow>,
    tickCount: Int = 6,
    zone: ZoneId = ZoneId.systemDefault(),
): Pair<List<Double>, List<String>> {
    if (rows.isEmpty()) return emptyList<Double>() to emptyList()
    val fmt = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(zone)
    val n = rows.size
    val ticks = (0..tickCount).map { k ->
        val idx = ((n - 1).toDouble() * k / tickCount).toInt().coerceIn(0, n - 1)
        idx.toDouble() to fmt.format(rows[idx].time)
    }
    return ticks.map { it.first } to ticks.map { it.second }
}

fun reportPlotlyNaGapRanges(
    rows: List<DataRow>,
    yAtRow: (Int) -> Double?,
): List<Pair<Int, Int>> {
    val out = ArrayList<Pair<Int, Int>>(4)
    var i = 0
    while (i < rows.size) {
        if (yAtRow(i) != null) { i++; continue }
        // Collects runs of null y within one session; a run stops at a session change, and
        // single-row gaps are dropped.
        val s = i
        while (i < rows.size && yAtRow(i) == null &&
            (i <= s || rows[i].sessionNo == rows[i - 1].sessionNo)
        ) {
            i++
        }
        val e = i - 1
        if (e >= s + 1) out += s to e
    }
    return out
}
