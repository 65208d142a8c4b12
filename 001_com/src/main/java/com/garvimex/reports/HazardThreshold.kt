package com.garvimex.reports

/** Нижний и верхний пределы; null — предел не задан. */
data class HazardThreshold(val lo: Double? = null, val hi: Double? = null)
