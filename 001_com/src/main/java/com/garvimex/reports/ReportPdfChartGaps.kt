package com.garvimex.reports

import com.garvimex.device.DeviceType
import com.garvimex.device.isChannelNA

/**
 * A gap on the PDF chart: a non-numeric value and, when the device type is known, also a value
 * the device gives as "no data" (sensor break).
 */
fun Double.isReportPdfChartGapValue(deviceType: DeviceType?): Boolean =
    !isFinite() || (deviceType != null && isChannelNA(this, deviceType))

/**
 * X positions of session borders on the chart: midway between a session's last point and the first point
 * of the next (like the half x values of the HTML chart).
 */
fun reportPdfSessionBoundaryX(rows: List<DataRow>, xOf: (Int) -> Float): List<Float> {
    if (rows.size < 2) return emptyList()
    val out = ArrayList<Float>(4)
    for (i in 1 until rows.size) {
        if (rows[i].sessionNo != rows[i - 1].sessionNo) out += (xOf(i - 1) + xOf(i)) / 2f
    }
    return out
}
