package com.garvimex

import com.garvimex.ui.onboarding.pro.ProTour
import org.jetbrains.compose.resources.DrawableResource

/** Карточка обучения в хабе Pro. */
    internal data class ProTourHubEntry(
        val tour: ProTour,
        val titleKey: TrKey,
        val hintKey: TrKey,
        val iconRes: DrawableResource,
    )
