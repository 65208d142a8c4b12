package com.garvimex

/**
 * Pairs a tick's Double value with a Float fraction; used by the Y axis ticks in ChartView.kt.
 */
internal data class YTick(val value: Double, val fraction: Float)
