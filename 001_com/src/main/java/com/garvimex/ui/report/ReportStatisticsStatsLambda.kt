package com.garvimex.ui.report

import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.isChannelNA
import com.garvimex.reports.DataRow
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.ReportStatistics
import com.garvimex.reports.StatisticsCalculator
import kotlinx.coroutines.CoroutineScope

internal class ReportStatisticsStatsLambda(
    private val cachedRows: List<DataRow>,
    private val chs: List<DeviceChannel>,
    private val period: Int,
    private val hazThr: List<HazardThreshold>,
    private val device: Device?,
    private val chanIdxMap: List<Int>,
    private val deviceType: DeviceType,
) : suspend (CoroutineScope) -> ReportStatistics {
    /**
     * The scope parameter is unused. The work is the row mapping and a single compute call.
     */
    override suspend fun invoke(scope: CoroutineScope): ReportStatistics {
        // Remap each row to the selected channels; out-of-range or N/A values become NaN.
        val channelRows =
            cachedRows.map { row ->
                DataRow(
                    row.sessionNo,
                    row.time,
                    chanIdxMap.map { gi ->
                        val v = if (gi in row.vals.indices) row.vals[gi] else Double.NaN
                        // Whether a value counts as N/A depends on deviceType, so the same number
                        // can be kept for one device type and blanked for another.
                        if (isChannelNA(v, deviceType)) Double.NaN else v
                    },
                )
            }
        // With no device or no config, hazard handling is off.
        val hasHazard = device?.config?.hasHazard ?: false
        return StatisticsCalculator.compute(channelRows, chs, period, hazThr, hasHazard, device)
    }
}
