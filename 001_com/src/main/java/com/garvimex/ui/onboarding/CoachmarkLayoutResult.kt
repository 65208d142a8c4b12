package com.garvimex.ui.onboarding

import com.garvimex.theme.CoachmarkArrowEdge

/** Resolved placement + arrow geometry for a coachmark tooltip. */
data class CoachmarkLayoutResult(
    val x: Float,
    val y: Float,
    val arrowEdge: CoachmarkArrowEdge,
    /** Arrow tip offset along the tooltip edge, in px. */
    val arrowAlongPx: Float,
)
