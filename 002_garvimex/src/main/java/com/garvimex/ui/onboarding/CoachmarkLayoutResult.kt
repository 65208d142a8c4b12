package com.garvimex.ui.onboarding

import com.garvimex.theme.CoachmarkArrowEdge

/** Card top-left position and arrow placement. */
internal data class CoachmarkLayoutResult(
    val x: Float,
    val y: Float,
    val arrowEdge: CoachmarkArrowEdge,
    /** Arrow center offset: from the card's top for left/right edges, from its left for top/bottom edges. */
    val arrowAlongPx: Float,
)
