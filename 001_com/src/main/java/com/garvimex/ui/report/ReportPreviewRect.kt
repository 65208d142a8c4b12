package com.garvimex.ui.report

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS

// Colors of the dark report page preview panel.
internal val PanelBg: Color = DS.ContainerDark
internal val PanelBorder: Color = DS.buttonSecondaryBaseBgDark
internal val TextMain: Color = DS.TextPrimaryDark
internal val TextDim: Color = DS.TextMutedDark

/**
 * A block on the preview page. Position and size are fractions of page width and height (0..1),
 * from the top left corner.
 */
internal data class PreviewRectSpec(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val color: Color,
    val label: String = "",
)

/**
 * Draws block [spec] on the page. Each new [frameRequest] highlights the block frame again,
 * and the highlight fades in 600 ms.
 */
@Composable
internal fun ReportPreviewRect(spec: PreviewRectSpec, frameRequest: Any) {
    val frameAlpha = remember(frameRequest) { Animatable(1f) }
    LaunchedEffect(frameRequest) {
        frameAlpha.animateTo(0f, tween(durationMillis = 600))
    }
    val shape = RoundedCornerShape(3.dp)
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .offset(x = maxWidth * spec.left, y = maxHeight * spec.top)
                .size(width = maxWidth * spec.width, height = maxHeight * spec.height)
                .background(spec.color.copy(alpha = 0.18f), shape)
                .border(1.dp, spec.color.copy(alpha = 0.45f + 0.55f * frameAlpha.value), shape),
        ) {
            if (spec.label.isNotEmpty()) {
                Text(
                    spec.label,
                    color = spec.color,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(4.dp),
                )
            }
        }
    }
}
