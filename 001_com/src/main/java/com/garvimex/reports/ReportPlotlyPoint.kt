/*
 * Holds one chart point; a null y marks a gap in the line.
 */
package com.garvimex.reports

data class ReportPlotlyPoint(val x: Double, val y: Double?)
