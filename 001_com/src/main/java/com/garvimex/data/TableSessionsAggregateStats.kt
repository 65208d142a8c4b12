package com.garvimex.data

/**
 * Агрегированная статистика сессий.
 */
data class TableSessionsAggregateStats(
    val totalMeasures: Long,
    val periodLabel: String,
    val startText: String,
    val endText: String,
    val channelRanges: List<ChannelAggRange>
)
