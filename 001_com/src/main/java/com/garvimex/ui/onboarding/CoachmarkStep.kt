package com.garvimex.ui.onboarding

import com.garvimex.TrKey

/**
 * One step in a coachmark tour.
 *
 * @param T consumer-defined target key type.
 */
data class CoachmarkStep<T>(
    /** Which target this step spotlights. */
    val target: T,
    /** Localized title key. */
    val titleKey: TrKey,
    /** Localized body key. */
    val bodyKey: TrKey,
    /** Item index to scroll to for this step, or `null` (default) for none. */
    val scrollToItemIndex: Int? = null,
)
