/*
 * Pairs a pro tour with translation keys for its title and hint, plus an icon.
 */
package com.garvimex

import com.garvimex.ui.onboarding.pro.ProTour
import org.jetbrains.compose.resources.DrawableResource

data class ProTourHubEntry(
    val tour: ProTour,
    val titleKey: TrKey,
    val hintKey: TrKey,
    val iconRes: DrawableResource,
)
