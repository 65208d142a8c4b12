package com.garvimex.chart

/** Точка линии графика в координатах холста (пиксели), вход для [buildPlotStrokeCommands]. */
data class PlotPoint(val x: Float, val y: Float)
