package com.garvimex.reports

import com.garvimex.device.data.DeviceData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How many points downsampleDataRows keeps by default. */
private const val REPORT_CHART_MAX_POINTS = 2000

/**
 * Report rows over the loaded sessions: sessions in DeviceData.sessions order, measures in
 * order, values of all device channels (vals[i] is raw channel i, NaN means no value).
 *
 * Only the session selection (null or empty means all) and the time range, if
 * enabled, are applied; the range bounds are included. Channel thresholds do not drop rows, they only
 * mark violations.
 */
fun collectRows(data: DeviceData, settings: ReportSettings): List<DataRow> {
    val selected = settings.selectedSessionIndexes
    val from = if (settings.timeFilterEnabled) parseReportIntervalWire(settings.timeFrom) else null
    val to = if (settings.timeFilterEnabled) parseReportIntervalWire(settings.timeTo) else null
    val out = ArrayList<DataRow>()
    data.sessions.forEachIndexed { index, session ->
        if (!selected.isNullOrEmpty() && index !in selected) return@forEachIndexed
        val channels = data.data[session] ?: return@forEachIndexed
        val sessionNo = data.catalogSessionNumber(session)
        // Channel arrays are cut to the number of parsed measures; a short channel gives NaN.
        val count = channels.maxOfOrNull { it.size } ?: 0
        for (i in 0 until count) {
            val time = session.dateTimeForMeasureIndex(i.toLong())
            if (from != null && time < from) continue
            if (to != null && time > to) continue
            out += DataRow(sessionNo, time, channels.map { ch -> ch.getOrElse(i) { Double.NaN } })
        }
    }
    return out
}

/** collectRows off the main thread. */
suspend fun collectRowsAsync(data: DeviceData, settings: ReportSettings): List<DataRow> =
    withContext(Dispatchers.Default) { collectRows(data, settings) }

/**
 * Thins rows for the chart: every k-th row, with k chosen for maxPoints. The first row
 * of each session and the last row are always kept so gaps between sessions are not lost.
 */
fun List<DataRow>.downsampleDataRows(maxPoints: Int = REPORT_CHART_MAX_POINTS): List<DataRow> {
    if (size <= maxPoints || maxPoints < 2) return this
    val step = (size + maxPoints - 1) / maxPoints
    val out = ArrayList<DataRow>(maxPoints + 16)
    for (i in indices) {
        val sessionStart = i == 0 || this[i].sessionNo != this[i - 1].sessionNo
        if (sessionStart || i % step == 0 || i == lastIndex) out += this[i]
    }
    return out
}
