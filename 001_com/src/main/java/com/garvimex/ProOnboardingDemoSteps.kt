package com.garvimex

import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.ProOnboardingTours
import com.garvimex.ui.onboarding.pro.ProTour

/**
 * Pro tour sections that run on the training demo data: their tours open with the
 * [ProOnboardingTarget.TrainingDemoBanner] step. The training mode banner in the top bar shows
 * the number of sections.
 */
internal val PRO_ONBOARDING_DEMO_STEPS: List<ProTour>
    get() = ProTour.entries.filter { tour ->
        ProOnboardingTours.stepsFor(tour).firstOrNull()?.target == ProOnboardingTarget.TrainingDemoBanner
    }
