package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.garvimex.theme.ChartChannelColors

/**
 * Settings of one channel on a chart: color, visibility, thresholds and a fixed Y scale.
 *
 * [deviceRawChannelIndex] is the device's raw channel index; for derived channels (dew point,
 * absolute humidity) it is negative. [dataSeriesIndex] is the series index in session data.
 * Thresholds and the Y scale are in display units. Fields the user changes are
 * UI state, so the chart redraws when they change.
 */
@Stable
class ChannelChartSettings(
    color: Color,
    val name: String,
    val unit: String,
    val deviceRawChannelIndex: Int,
    val dataSeriesIndex: Int,
    /** Channel name in axis titles, cursor labels and saved visibility. */
    val plotChannelName: String = name,
    /** Key of the channel's saved color ([ChartChannelColors]). */
    val colorKey: String = ChartChannelColors.channelColorKey(deviceRawChannelIndex, plotChannelName),
) {
    var color by mutableStateOf(color)
    var visible by mutableStateOf(true)

    var thresholdsOn by mutableStateOf(false)

    /** Widen the Y scale so that threshold lines are always visible. */
    var thresholdsFitYScale by mutableStateOf(false)

    /** Threshold text as the user typed it; comma and dot are decimal separators. */
    var threshMinText by mutableStateOf("")
    var threshMaxText by mutableStateOf("")

    /** Lower threshold; null if the text is empty or not a number. */
    val threshMin: Double? get() = parseChartNumber(threshMinText)
    val threshMax: Double? get() = parseChartNumber(threshMaxText)

    /** Fixed bounds and step of the Y scale; null means auto. */
    var yMin by mutableStateOf<Double?>(null)
    var yMax by mutableStateOf<Double?>(null)
    var yStep by mutableStateOf<Double?>(null)
}

private fun parseChartNumber(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
