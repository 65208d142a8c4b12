package com.garvimex

/** Строка таблицы отчёта. */
data class ReportTableRow(
    val timestamp: String,
    val deviceName: String,
    val eventType: String,
)
