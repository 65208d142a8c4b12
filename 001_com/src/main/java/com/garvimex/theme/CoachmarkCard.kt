/*
 * Draws a pointing card from bordered surface content and a small filled triangle. The content is
 * a step label with a whole-number percentage, a thin progress bar, a title, a body, and a row
 * with skip, optional back and next actions. The content is built once as a lambda. The arrowEdge
 * value then decides whether it sits in a Column or a Row, and whether the triangle comes before
 * or after it. Colors come from DS for the given isDark; the progress bar and the triangle are
 * private helpers drawn with plain boxes and a Canvas path.
 */
package com.garvimex.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pointing card: step label and progress, title, body, actions,
 * with an arrow on the side given by [arrowEdge].
 */
@Composable
fun CoachmarkCard(
    stepLabel: String,
    title: String,
    body: String,
    progress: Float,
    skipLabel: String,
    backLabel: String,
    nextLabel: String,
    showBack: Boolean,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    isDark: Boolean,
    arrowEdge: CoachmarkArrowEdge,
    arrowAlongPx: Float,
    modifier: Modifier = Modifier,
) {
    // Palette values are read once from isDark and captured by the cardBody lambda below, so light
    // and dark themes differ only through these values.
    val cardBg = DS.surface(isDark)
    val textPrimary = DS.textPrimary(isDark)
    val textSub = DS.textSub(isDark)
    val textMuted = DS.textMuted(isDark)
    val borderColor = DS.border(isDark)

    // Held as a composable lambda so each arrowEdge branch can place the same card before or after
    // the triangle without repeating the layout; every branch calls it exactly once.
    val cardBody: @Composable () -> Unit = {
        // Single slab: outer DS border + soft shadow.
        Surface(
            shape = Radius.cardShape,
            color = cardBg,
            tonalElevation = 0.dp,
            shadowElevation = 10.dp,
            border = BorderStroke(1.dp, borderColor),
            modifier = Modifier.widthIn(min = 272.dp, max = 360.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stepLabel,
                        style = MaterialTheme.typography.labelSmall,
                        color = textMuted,
                    )
                    // toInt truncates toward zero, so progress 0.456 shows 45% and 0.999 shows
                    // 99%.
                    Text(
                        text = "${(progress * 100).toInt()}%",
                        style = MaterialTheme.typography.labelSmall,
                        color = textMuted,
                    )
                }
                CoachmarkProgressBar(
                    progress = progress,
                    trackColor = DS.progressTrackColor(isDark),
                    fillColor = DS.blue600,
                )
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    color = textPrimary,
                )
                Text(
                    text = body,
                    style = MaterialTheme.typography.bodySmall.copy(lineHeight = 20.sp),
                    color = textSub,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = onSkip,
                        contentPadding = ButtonDefaults.TextButtonContentPadding,
                    ) {
                        Text(skipLabel, color = textMuted)
                    }
                    // The weighted spacer takes all leftover width, pushing Skip to the start and
                    // the back and next buttons to the end of the row.
                    Spacer(Modifier.weight(1f))
                    // When showBack is false the back button is left out entirely rather than
                    // disabled, so the next button sits alone at the end.
                    if (showBack) {
                        SecondaryButton(
                            text = backLabel,
                            onClick = onBack,
                            isDark = isDark,
                            contentPadding = ButtonDefaults.ContentPadding,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                    PrimaryButton(
                        text = nextLabel,
                        onClick = onNext,
                        contentPadding = ButtonDefaults.ContentPadding,
                    )
                }
            }
        }
    }

    // Top and Bottom stack the triangle above or below the card in a horizontally centered Column.
    // Left and Right put it beside the card in a vertically centered Row. Either way the triangle
    // sits at the midpoint of the card edge it touches.
    when (arrowEdge) {
        CoachmarkArrowEdge.Top -> {
            Column(
                modifier = modifier,
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Drawn in cardBg so the triangle reads as part of the card's fill; with Top its
                // tip points up, away from the card.
                CoachmarkArrow(CoachmarkArrowEdge.Top, arrowAlongPx, cardBg)
                cardBody()
            }
        }
        CoachmarkArrowEdge.Bottom -> {
            Column(
                modifier = modifier,
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                cardBody()
                CoachmarkArrow(CoachmarkArrowEdge.Bottom, arrowAlongPx, cardBg)
            }
        }
        // Here the card comes first and the triangle after it is drawn with Right, so its tip
        // points right, away from the card; the Right branch mirrors this.
        CoachmarkArrowEdge.Left -> {
            Row(
                modifier = modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                cardBody()
                CoachmarkArrow(CoachmarkArrowEdge.Right, arrowAlongPx, cardBg)
            }
        }
        CoachmarkArrowEdge.Right -> {
            Row(
                modifier = modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                CoachmarkArrow(CoachmarkArrowEdge.Left, arrowAlongPx, cardBg)
                cardBody()
            }
        }
    }
}

@Composable
private fun CoachmarkProgressBar(
    progress: Float,
    trackColor: Color,
    fillColor: Color,
    modifier: Modifier = Modifier,
) {
    // Clamping keeps the fill fraction inside the range fillMaxWidth accepts; for example, 1.3
    // fills the whole track and -0.2 leaves it empty.
    val clamped = progress.coerceIn(0f, 1f)
    val barShape = RoundedCornerShape(2.dp)
    Box(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(barShape)
            .background(trackColor),
    ) {
        // At zero the fill box is skipped and only the track shows.
        if (clamped > 0f) {
            // The fill is clipped with the same 2dp shape, so its leading end is rounded like the
            // track.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(clamped)
                    .clip(barShape)
                    .background(fillColor),
            )
        }
    }
}

@Composable
private fun CoachmarkArrow(edge: CoachmarkArrowEdge, alongPx: Float, color: Color) {
    when (edge) {
        CoachmarkArrowEdge.Top, CoachmarkArrowEdge.Bottom -> {
            // A 28 by 10 dp canvas; the triangle's base runs along one long side and its tip
            // touches the other.
            Canvas(Modifier.size(width = 28.dp, height = 10.dp)) {
                // Path coordinates are pixels: the base spans 9px either side of cx, and the clamp
                // keeps it inside the canvas. At 2x density the canvas is 56px wide, cx is 28, and
                // the base runs from 19 to 37px.
                val cx = (size.width / 2f).coerceIn(9f, size.width - 9f)
                val p = Path()
                if (edge == CoachmarkArrowEdge.Top) {
                    // Top puts the base on the bottom edge and the tip at y=0, so the triangle
                    // points up.
                    p.moveTo(cx - 9f, size.height)
                    p.lineTo(cx, 0f)
                    p.lineTo(cx + 9f, size.height)
                } else {
                    // Bottom mirrors this: the base is on the top edge, next to the card above it,
                    // and the tip is at the bottom.
                    p.moveTo(cx - 9f, 0f)
                    p.lineTo(cx, size.height)
                    p.lineTo(cx + 9f, 0f)
                }
                // Closing the path joins the two base corners so drawPath fills a solid triangle.
                p.close()
                drawPath(p, color)
            }
        }
        CoachmarkArrowEdge.Left, CoachmarkArrowEdge.Right -> {
            Canvas(Modifier.size(width = 10.dp, height = 28.dp)) {
                // Vertical counterpart of the clamp above: the base spans 9px above and below cy
                // inside the 28dp-tall canvas.
                val cy = (size.height / 2f).coerceIn(9f, size.height - 9f)
                val p = Path()
                if (edge == CoachmarkArrowEdge.Left) {
                    // Left puts the base on the right edge and the tip at x=0, so the triangle
                    // points left.
                    p.moveTo(size.width, cy - 9f)
                    p.lineTo(0f, cy)
                    p.lineTo(size.width, cy + 9f)
                } else {
                    // Right puts the base on the left edge, next to the card, and the tip on the
                    // right edge.
                    p.moveTo(0f, cy - 9f)
                    p.lineTo(size.width, cy)
                    p.lineTo(0f, cy + 9f)
                }
                p.close()
                drawPath(p, color)
            }
        }
    }
}
