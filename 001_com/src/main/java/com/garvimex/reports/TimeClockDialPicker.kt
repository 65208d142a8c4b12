package com.garvimex.reports

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Time of day picker with seconds: a dial with hands and −/+ buttons for hours, minutes and
 * seconds. The new time is limited to [minTimeInclusive]..[maxTimeInclusive] and passed to
 * [onTimeChange] (hour 0–23, minute and second 0–59). With `!enabled` or [readOnly] the buttons are disabled.
 */
@Composable
fun TimeClockDialPicker(
    hour24: Int,
    minute: Int,
    second: Int,
    onTimeChange: (Int, Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minTimeInclusive: LocalTime? = null,
    maxTimeInclusive: LocalTime? = null,
    readOnly: Boolean = false,
) {
    val editable = enabled && !readOnly
    val handColor = MaterialTheme.colorScheme.primary
    val faceColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)

    fun shift(seconds: Int) {
        var t = LocalTime.of(hour24, minute, second).plusSeconds(seconds.toLong())
        if (minTimeInclusive != null && t.isBefore(minTimeInclusive)) t = minTimeInclusive
        if (maxTimeInclusive != null && t.isAfter(maxTimeInclusive)) t = maxTimeInclusive
        onTimeChange(t.hour, t.minute, t.second)
    }

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(modifier = Modifier.size(140.dp)) {
            val r = size.minDimension / 2f
            val c = Offset(size.width / 2f, size.height / 2f)
            drawCircle(faceColor, radius = r - 2f, center = c, style = Stroke(width = 2f))
            repeat(12) { i ->
                val a = i / 12.0 * 2 * PI
                val outer = Offset(c.x + (r - 4f) * sin(a).toFloat(), c.y - (r - 4f) * cos(a).toFloat())
                val inner = Offset(c.x + (r - 12f) * sin(a).toFloat(), c.y - (r - 12f) * cos(a).toFloat())
                drawLine(faceColor, inner, outer, strokeWidth = 2f)
            }
            fun hand(fraction: Double, length: Float, width: Float) {
                val a = fraction * 2 * PI
                drawLine(
                    handColor,
                    c,
                    Offset(c.x + length * sin(a).toFloat(), c.y - length * cos(a).toFloat()),
                    strokeWidth = width,
                )
            }
            hand(((hour24 % 12) + minute / 60.0) / 12.0, r * 0.5f, 5f)
            hand((minute + second / 60.0) / 60.0, r * 0.72f, 3f)
            hand(second / 60.0, r * 0.85f, 1.5f)
        }
        Text(
            "%02d:%02d:%02d".format(hour24, minute, second),
            style = MaterialTheme.typography.titleLarge,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf(3600 to "HH", 60 to "MM", 1 to "SS").forEach { (step, label) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    TextButton(onClick = { shift(step) }, enabled = editable) { Text("+") }
                    Text(label, style = MaterialTheme.typography.labelSmall)
                    TextButton(onClick = { shift(-step) }, enabled = editable) { Text("−") }
                }
            }
        }
    }
}
