package com.garvimex.device.data

/**
 * Число загруженных измерений сеанса: позиция последнего конечного значения + 1 по самому длинному
 * каналу. Хвост из NaN (незаполненные ячейки) не считается.
 */
fun List<DoubleArray>.effectiveSeriesLength(): Int =
    maxOfOrNull { ch -> ch.indexOfLast { it.isFinite() } + 1 } ?: 0
