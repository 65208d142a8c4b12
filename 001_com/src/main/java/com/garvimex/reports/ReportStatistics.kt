package com.garvimex.reports

/** Итог StatisticsCalculator.compute: по одному ChannelStats на канал отчёта, в его порядке. */
data class ReportStatistics(
    val channelStats: List<ChannelStats>,
    val totalRecords: Int,
    val periodSec: Int,
    val deviceTypeTitle: String,
    val deviceId: String,
    val deviceName: String,
    /** Прибор ведёт контроль порогов (hasHazard в конфиге). */
    val hasHazard: Boolean,
)
