package com.garvimex.reports

/** Result of StatisticsCalculator.compute: one ChannelStats per report channel, in its order. */
data class ReportStatistics(
    val channelStats: List<ChannelStats>,
    val totalRecords: Int,
    val periodSec: Int,
    val deviceTypeTitle: String,
    val deviceId: String,
    val deviceName: String,
    /** The device monitors thresholds (hasHazard in the config). */
    val hasHazard: Boolean,
)
