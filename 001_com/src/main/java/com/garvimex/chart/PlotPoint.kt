package com.garvimex.chart

/** Chart line point in canvas coordinates (pixels), the input of [buildPlotStrokeCommands]. */
data class PlotPoint(val x: Float, val y: Float)
