package com.garvimex.ui.onboarding

/**
 * Pre-resolved localized strings for the overlay; the host resolves each
 * string at the call boundary.
 *
 * [stepCounter] is the "N of total" line.
 */
data class CoachmarkOverlayLabels(
    val stepCounter: (Int, Int) -> String,
    val skip: String,
    val back: String,
    val next: String,
    val done: String,
)
