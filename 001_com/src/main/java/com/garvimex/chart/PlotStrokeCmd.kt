package com.garvimex.chart

/**
 * A chart line drawing command in canvas coordinates. The same command list draws both the on-screen
 * chart ([androidx.compose.ui.graphics.Path]) and the PDF.
 */
sealed class PlotStrokeCmd {
    data class MoveTo(val x: Float, val y: Float) : PlotStrokeCmd()
    data class LineTo(val x: Float, val y: Float) : PlotStrokeCmd()

    /** Cubic Bézier curve with control points (x1, y1), (x2, y2) to point (x, y). */
    data class CubicTo(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        val x: Float,
        val y: Float,
    ) : PlotStrokeCmd()
}

/**
 * Commands for a continuous segment [points]: a polyline or, with [smooth], a smoothed curve
 * (Catmull-Rom turned into Bézier curves). Control points do not go past the Y values of
 * neighbouring points, so smoothing draws no extremes that are not in the data.
 * An empty point list gives an empty command list.
 */
fun buildPlotStrokeCommands(points: List<PlotPoint>, smooth: Boolean): List<PlotStrokeCmd> {
    if (points.isEmpty()) return emptyList()
    val out = ArrayList<PlotStrokeCmd>(points.size)
    out.add(PlotStrokeCmd.MoveTo(points[0].x, points[0].y))
    if (points.size == 1) {
        // A single point still gets a zero-length line, so a round cap draws it as a dot.
        out.add(PlotStrokeCmd.LineTo(points[0].x, points[0].y))
        return out
    }
    if (!smooth || points.size == 2) {
        for (i in 1 until points.size) out.add(PlotStrokeCmd.LineTo(points[i].x, points[i].y))
        return out
    }
    for (i in 0 until points.size - 1) {
        val p0 = points[(i - 1).coerceAtLeast(0)]
        val p1 = points[i]
        val p2 = points[i + 1]
        val p3 = points[(i + 2).coerceAtMost(points.lastIndex)]
        val loY = minOf(p1.y, p2.y)
        val hiY = maxOf(p1.y, p2.y)
        val c1x = p1.x + (p2.x - p0.x) / 6f
        val c1y = (p1.y + (p2.y - p0.y) / 6f).coerceIn(loY, hiY)
        val c2x = p2.x - (p3.x - p1.x) / 6f
        val c2y = (p2.y - (p3.y - p1.y) / 6f).coerceIn(loY, hiY)
        out.add(PlotStrokeCmd.CubicTo(c1x, c1y, c2x, c2y, p2.x, p2.y))
    }
    return out
}
