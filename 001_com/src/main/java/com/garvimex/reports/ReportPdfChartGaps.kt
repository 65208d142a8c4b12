package com.garvimex.reports

import com.garvimex.device.DeviceType
import com.garvimex.device.isChannelNA

/**
 * Пропуск на графике PDF: нечисловое значение, а при известном типе прибора ещё и значение,
 * которое прибор отдаёт как «нет данных» (обрыв датчика).
 */
fun Double.isReportPdfChartGapValue(deviceType: DeviceType?): Boolean =
    !isFinite() || (deviceType != null && isChannelNA(this, deviceType))

/**
 * Абсциссы границ сеансов на графике: середина между последней точкой сеанса и первой точкой
 * следующего (как половинные x у Plotly-графика HTML).
 */
fun reportPdfSessionBoundaryX(rows: List<DataRow>, xOf: (Int) -> Float): List<Float> {
    if (rows.size < 2) return emptyList()
    val out = ArrayList<Float>(4)
    for (i in 1 until rows.size) {
        if (rows[i].sessionNo != rows[i - 1].sessionNo) out += (xOf(i - 1) + xOf(i)) / 2f
    }
    return out
}
