package com.garvimex.reports

import com.garvimex.device.data.DeviceData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Сколько точек оставляет downsampleDataRows по умолчанию. */
private const val REPORT_CHART_MAX_POINTS = 2000

/**
 * Строки отчёта по загруженным сеансам: сеансы в порядке DeviceData.sessions, измерения по
 * порядку, значения всех каналов прибора (vals[i] — сырой канал i, NaN — значения нет).
 *
 * Учитываются только выбор сеансов (null или пустой набор — все) и интервал времени, если он
 * включён; границы интервала входят в него. Пороги каналов строки не отбрасывают, а лишь
 * помечают нарушения.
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
        // Массивы каналов обрезаны до числа разобранных измерений; короткий канал даёт NaN.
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

/** collectRows вне главного потока. */
suspend fun collectRowsAsync(data: DeviceData, settings: ReportSettings): List<DataRow> =
    withContext(Dispatchers.Default) { collectRows(data, settings) }

/**
 * Прореживание строк для графика: каждая k-я строка, где k подобрано под maxPoints. Первая строка
 * каждого сеанса и последняя строка сохраняются всегда, чтобы не терять разрывы между сеансами.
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
