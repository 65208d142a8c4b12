package com.garvimex

/**
 * Prepared chart channel scale: Y range in display units and whether the
 * channel has finite values.
 */
data class ChartChannelPlotPrep(
    val hasFiniteRange: Boolean,
    val yMin: Double,
    val yMax: Double,
)
