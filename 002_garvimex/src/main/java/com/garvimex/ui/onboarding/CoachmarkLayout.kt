/*
 * Chooses where a coachmark card sits next to a highlighted rect, within a root area inset by
 * margin. Each nested fit function tries one side and returns null if the card plus its arrow
 * would cross the margin. The when at the end chains them with ?: in an order set by placement, so
 * the first side that fits wins. A centered fallback is used when no side fits.
 */
package com.garvimex.ui.onboarding

import androidx.compose.ui.geometry.Rect
import com.garvimex.theme.CoachmarkArrowEdge

/**
 * Compute card placement (root coordinates) and arrow edge relative to [highlight].
 */
internal fun computeCoachmarkLayout(
    highlight: Rect,
    rootW: Float,
    rootH: Float,
    cardW: Float,
    cardH: Float,
    margin: Float,
    placement: CoachmarkPlacement,
): CoachmarkLayoutResult {
    // arrowLen is the extra gap reserved between card and highlight for the arrow.
    // arrowAlongMargin keeps the arrow that far from the card's corners.
    val arrowLen = 12f
    val arrowAlongMargin = 28f

    // Centers the card in the root, with a top-edge arrow at the card's horizontal middle.
    val fallback = CoachmarkLayoutResult(
        x = ((rootW - cardW) / 2f).coerceIn(margin, rootW - cardW - margin),
        y = ((rootH - cardH) / 2f).coerceIn(margin, rootH - cardH - margin),
        arrowEdge = CoachmarkArrowEdge.Top,
        arrowAlongPx = cardW / 2f,
    )

    fun fitBelow(): CoachmarkLayoutResult? {
        val y = highlight.bottom + margin
        if (y + cardH + arrowLen > rootH - margin) return null
        // Centers the card over the target, then clamps it inside the margins. Example: center.x
        // 40, cardW 200, rootW 400, margin 8 gives x = -60, clamped to 8.
        val x = (highlight.center.x - cardW / 2f).coerceIn(margin, rootW - cardW - margin)
        // Continuing the example, 40 - 8 = 32 lies inside [28, 172], so the arrow points 32px from
        // the card's left edge, at the target.
        val arrowAlong = (highlight.center.x - x).coerceIn(arrowAlongMargin, cardW - arrowAlongMargin)
        return CoachmarkLayoutResult(
            x = x,
            y = y,
            arrowEdge = CoachmarkArrowEdge.Top,
            arrowAlongPx = arrowAlong,
        )
    }

    fun fitAbove(): CoachmarkLayoutResult? {
        // Here the arrow sits below the card, so the card's top must leave room for cardH plus
        // arrowLen above the highlight.
        val y = highlight.top - margin - cardH - arrowLen
        if (y < margin) return null
        val x = (highlight.center.x - cardW / 2f).coerceIn(margin, rootW - cardW - margin)
        val arrowAlong = (highlight.center.x - x).coerceIn(arrowAlongMargin, cardW - arrowAlongMargin)
        return CoachmarkLayoutResult(
            x = x,
            y = y,
            arrowEdge = CoachmarkArrowEdge.Bottom,
            arrowAlongPx = arrowAlong,
        )
    }

    fun fitLeft(): CoachmarkLayoutResult? {
        val totalW = cardW + arrowLen
        // The card width and the arrow together must fit left of the highlight.
        val x = highlight.left - margin - totalW
        if (x < margin) return null
        val y = (highlight.center.y - cardH / 2f).coerceIn(margin, rootH - cardH - margin)
        return CoachmarkLayoutResult(
            x = x,
            y = y,
            arrowEdge = CoachmarkArrowEdge.Left,
            arrowAlongPx = cardH / 2f,
        )
    }

    fun fitRight(): CoachmarkLayoutResult? {
        val x = highlight.right + margin + arrowLen
        if (x + cardW > rootW - margin) return null
        val y = (highlight.center.y - cardH / 2f).coerceIn(margin, rootH - cardH - margin)
        return CoachmarkLayoutResult(
            x = x,
            y = y,
            arrowEdge = CoachmarkArrowEdge.Right,
            arrowAlongPx = cardH / 2f,
        )
    }

    // Auto and PreferBelow give the same order; only PreferLeft tries the left side first.
    return when (placement) {
        CoachmarkPlacement.PreferLeft ->
            fitLeft() ?: fitBelow() ?: fitAbove() ?: fitRight() ?: fallback
        CoachmarkPlacement.PreferBelow ->
            fitBelow() ?: fitAbove() ?: fitLeft() ?: fitRight() ?: fallback
        CoachmarkPlacement.Auto ->
            fitBelow() ?: fitAbove() ?: fitLeft() ?: fitRight() ?: fallback
    }
}
