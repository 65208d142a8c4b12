package com.garvimex

/**
 * Подготовленная шкала канала графика: диапазон Y в единицах отображения и признак того, что у
 * канала есть конечные значения.
 */
data class ChartChannelPlotPrep(
    val hasFiniteRange: Boolean,
    val yMin: Double,
    val yMax: Double,
)
