package com.garvimex.ui.onboarding

/**
 * User-facing copy for the coachmark overlay.
 */
data class CoachmarkOverlayLabels(
    val stepCounter: (stepNumber: Int, totalSteps: Int) -> String,
    val skip: String,
    val back: String,
    val next: String,
    val done: String,
)
