package com.garvimex.reports

import com.garvimex.device.DeviceChannel

/**
 * Statistics of one channel. Violations are counted by points; their duration is the number of points
 * times the recording period.
 */
data class ChannelStats(
    val channel: DeviceChannel,
    val count: Int,
    val min: Double,
    val max: Double,
    val mean: Double,
    val stdDev: Double,
    /** MKT, °C; null if the channel is not temperature or the value was not computed. */
    val mkt: Double?,
    val violationsLo: Int,
    val violationsHi: Int,
    val vlDurationLo: Long,
    val vlDurationHi: Long,
    val periodSec: Int,
) {
    val hasViolations: Boolean get() = violationsLo > 0 || violationsHi > 0

    /** Total time out of thresholds, s. */
    val totalViolationsSec: Long get() = vlDurationLo + vlDurationHi

    /** Share of time out of thresholds in the channel's whole interval, %; 0 if no points. */
    val violationPercent: Double
        get() {
            val totalSec = count.toLong() * periodSec
            return if (totalSec > 0) totalViolationsSec * 100.0 / totalSec else 0.0
        }

    /**
     * Duration as H:MM:SS, e.g. 3725 gives "1:02:05". Hours do not roll over into days.
     */
    fun formatDuration(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        return String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
    }
}
