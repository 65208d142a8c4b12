/*
 * Wraps Material 3 LinearProgressIndicator, choosing the determinate overload when a progress
 * lambda is supplied and the indeterminate one otherwise.
 */
package com.garvimex.theme

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Linear progress indicator: determinate when [progress] is given, indeterminate otherwise. */
@Composable
fun DsLinearProgress(
    modifier: Modifier = Modifier,
    progress: (() -> Float)? = null,
    color: Color = DS.blue600,
    trackColor: Color,
) {
    if (progress != null) {
        // Zero gapSize joins the bar to its track, and the empty drawStopIndicator lambda draws no
        // end marker.
        LinearProgressIndicator(
            progress = progress,
            modifier = modifier,
            color = color,
            trackColor = trackColor,
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
        return
    }

    // The indeterminate form keeps Material's default gap settings.
    LinearProgressIndicator(
        modifier = modifier,
        color = color,
        trackColor = trackColor,
    )
}
