/*
 * Sets which side computeCoachmarkLayout tries first for a card.
 */
package com.garvimex.ui.onboarding

enum class CoachmarkPlacement {
    Auto,
    PreferLeft,
    PreferBelow,
}
