package com.garvimex.ui.report

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.chart.PlotPoint
import com.garvimex.chart.PlotStrokeCmd
import com.garvimex.chart.buildPlotStrokeCommands
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.DataRow
import com.garvimex.reports.HazardThreshold
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.DS

/** Channel color on report charts: chosen by the user or the channel's default. */
internal fun reportChartChannelColor(channel: DeviceChannel, rawIndex: Int): Color =
    ChartChannelColors.resolveForDeviceChannel(rawIndex, channel)

/**
 * Report chart on a Canvas: a line per channel of [channels] (channel i value is the row's `vals[i]`),
 * thresholds from [thresholds] dashed. The line breaks on NaN and on a session change. Y axis labels
 * use the channel format ([channelIndexes] are raw channel indices), X axis shows the series start and end.
 * [compact] removes labels.
 */
@Composable
internal fun ReportChartCanvas(
    report: List<DataRow>,
    channels: List<DeviceChannel>,
    thresholds: List<HazardThreshold>,
    deviceType: DeviceType,
    channelIndexes: List<Int>,
    chartColor: Color,
    isDark: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val textMeasurer = rememberTextMeasurer()
    val gridColor = DS.border(isDark)
    val labelColor = DS.textMuted(isDark)
    val thresholdColor = DS.red600
    val labelStyle = TextStyle(fontSize = 10.sp, color = labelColor)
    // The first channel takes the colour passed in; further channels use their own chart colours.
    val colors = remember(channels, channelIndexes, chartColor) {
        channels.mapIndexed { i, ch ->
            if (i == 0) chartColor else reportChartChannelColor(ch, channelIndexes.getOrElse(i) { i })
        }
    }
    val bounds = remember(report, channels, thresholds) { reportChartBounds(report, channels.size, thresholds) }
    val firstRawIdx = channelIndexes.firstOrNull() ?: 0

    Canvas(modifier = modifier) {
        val left = if (compact) 4.dp.toPx() else 56.dp.toPx()
        val bottom = if (compact) 4.dp.toPx() else 20.dp.toPx()
        val top = 6.dp.toPx()
        val right = 8.dp.toPx()
        val plotW = (size.width - left - right).coerceAtLeast(1f)
        val plotH = (size.height - top - bottom).coerceAtLeast(1f)
        val b = bounds ?: return@Canvas

        fun xOf(epochMs: Long): Float =
            left + if (b.tMax > b.tMin) (epochMs - b.tMin).toFloat() / (b.tMax - b.tMin) * plotW else plotW / 2f

        fun yOf(v: Double): Float = top + ((b.vMax - v) / (b.vMax - b.vMin)).toFloat() * plotH

        // Horizontal grid with value labels.
        val gridLines = 4
        for (i in 0..gridLines) {
            val y = top + plotH * i / gridLines
            drawLine(gridColor, Offset(left, y), Offset(left + plotW, y), strokeWidth = 1f)
            if (!compact) {
                val v = b.vMax - (b.vMax - b.vMin) * i / gridLines
                val layout = textMeasurer.measure(formatChannelValue(v, deviceType, firstRawIdx), labelStyle)
                drawText(
                    layout,
                    topLeft = Offset(
                        (left - layout.size.width - 4.dp.toPx()).coerceAtLeast(0f),
                        (y - layout.size.height / 2f).coerceIn(0f, size.height - layout.size.height),
                    ),
                )
            }
        }

        // Thresholds, dashed across the plot.
        val dash = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))
        thresholds.forEach { thr ->
            listOfNotNull(thr.lo, thr.hi).filter { it.isFinite() }.forEach { v ->
                val y = yOf(v)
                drawLine(thresholdColor, Offset(left, y), Offset(left + plotW, y), strokeWidth = 1.5f, pathEffect = dash)
            }
        }

        // One path per channel, broken into segments.
        channels.indices.forEach { ci ->
            val path = Path()
            var segment = ArrayList<PlotPoint>()
            var prevSession: Int? = null
            fun flush() {
                for (c in buildPlotStrokeCommands(segment, smooth = false)) {
                    when (c) {
                        is PlotStrokeCmd.MoveTo -> path.moveTo(c.x, c.y)
                        is PlotStrokeCmd.LineTo -> path.lineTo(c.x, c.y)
                        is PlotStrokeCmd.CubicTo -> path.cubicTo(c.x1, c.y1, c.x2, c.y2, c.x, c.y)
                    }
                }
                segment = ArrayList()
            }
            report.forEach { row ->
                val v = row.vals.getOrElse(ci) { Double.NaN }
                if (prevSession != null && prevSession != row.sessionNo) flush()
                prevSession = row.sessionNo
                if (v.isNaN() || v.isInfinite()) {
                    flush()
                } else {
                    segment.add(PlotPoint(xOf(row.time.toEpochMilli()), yOf(v)))
                }
            }
            flush()
            drawPath(
                path,
                color = colors.getOrElse(ci) { chartColor },
                style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }

        // Start and end time of the series under the plot.
        if (!compact) {
            val startLayout = textMeasurer.measure(dateTimeString(b.start), labelStyle)
            val endLayout = textMeasurer.measure(dateTimeString(b.end), labelStyle)
            val yText = top + plotH + 4.dp.toPx()
            drawText(startLayout, topLeft = Offset(left, yText))
            drawText(
                endLayout,
                topLeft = Offset((left + plotW - endLayout.size.width).coerceAtLeast(left), yText),
            )
        }
    }
}

private class ReportChartBounds(
    val tMin: Long,
    val tMax: Long,
    val vMin: Double,
    val vMax: Double,
    val start: java.time.Instant,
    val end: java.time.Instant,
)

// Value range over every finite value and threshold, widened by 5%; a flat series gets ±1.
// Null when there are no rows.
private fun reportChartBounds(
    report: List<DataRow>,
    channelCount: Int,
    thresholds: List<HazardThreshold>,
): ReportChartBounds? {
    if (report.isEmpty()) return null
    var lo = Double.POSITIVE_INFINITY
    var hi = Double.NEGATIVE_INFINITY
    report.forEach { row ->
        for (ci in 0 until channelCount) {
            val v = row.vals.getOrElse(ci) { Double.NaN }
            if (v.isFinite()) {
                if (v < lo) lo = v
                if (v > hi) hi = v
            }
        }
    }
    thresholds.forEach { thr ->
        listOfNotNull(thr.lo, thr.hi).filter { it.isFinite() }.forEach { v ->
            if (v < lo) lo = v
            if (v > hi) hi = v
        }
    }
    if (!lo.isFinite() || !hi.isFinite()) {
        lo = 0.0
        hi = 1.0
    }
    if (hi - lo < 1e-9) {
        lo -= 1.0
        hi += 1.0
    } else {
        val pad = (hi - lo) * 0.05
        lo -= pad
        hi += pad
    }
    val start = report.minOf { it.time }
    val end = report.maxOf { it.time }
    return ReportChartBounds(start.toEpochMilli(), end.toEpochMilli(), lo, hi, start, end)
}
