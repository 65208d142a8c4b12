/*
 * Holds one coachmark step: its target, title and body keys, and an optional scroll index.
 */
package com.garvimex.ui.onboarding

import com.garvimex.TrKey

data class CoachmarkStep<T>(
    val target: T,
    val titleKey: TrKey,
    val bodyKey: TrKey,
    val scrollToItemIndex: Int? = null,
)
