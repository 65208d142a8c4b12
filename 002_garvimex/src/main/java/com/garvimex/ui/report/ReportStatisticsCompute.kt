package com.garvimex.ui.report

import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.isChannelNA
import com.garvimex.reports.DataRow
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.ReportStatistics
import com.garvimex.reports.StatisticsCalculator

// ── Pure computation functions ────────────────────────────────────────────────

/** Picks each row's values by the indices in [chanIdxMap] (NaN for out-of-range indices),
 *  replaces N/A values with NaN, then delegates to [StatisticsCalculator]. */
fun computeReportStatistics(
    cachedRows: List<DataRow>,
    chs: List<DeviceChannel>,
    period: Int,
    hazThr: List<HazardThreshold>,
    device: Device?,
    chanIdxMap: List<Int>,
    deviceType: DeviceType
): ReportStatistics {
    val channelRows = cachedRows.map { row ->
        val vals = row.vals
        // One value per chanIdxMap entry, in that order.
        val values = chanIdxMap.map { gi ->
            val v = if (gi >= 0 && gi < vals.size) vals[gi] else Double.NaN
            // N/A readings also become NaN, giving missing data one marker.
            if (isChannelNA(v, deviceType)) Double.NaN else v
        }
        DataRow(row.sessionNo, row.time, values)
    }
    // Null device or config means no hazard.
    val hasHazard = device?.config?.hasHazard ?: false
    return StatisticsCalculator.compute(channelRows, chs, period, hazThr, hasHazard, device)
}
