package com.garvimex.reports

import java.time.Instant

/**
 * Одна строка данных отчёта: номер сеанса по каталогу, время измерения и значения каналов.
 * vals индексируются сырым индексом канала прибора, пока строку не спроецировали на выбранные
 * каналы; отсутствующее значение — NaN.
 */
data class DataRow(
    val sessionNo: Int,
    val time: Instant,
    val vals: List<Double>,
)
