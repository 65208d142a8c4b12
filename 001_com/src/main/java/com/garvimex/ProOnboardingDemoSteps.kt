package com.garvimex

import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.ProOnboardingTours
import com.garvimex.ui.onboarding.pro.ProTour

/**
 * Разделы Pro-экскурсии, которые идут на учебных демо-данных: их туры открываются шагом
 * [ProOnboardingTarget.TrainingDemoBanner]. Число разделов показывает баннер учебного режима в
 * верхней панели.
 */
internal val PRO_ONBOARDING_DEMO_STEPS: List<ProTour>
    get() = ProTour.entries.filter { tour ->
        ProOnboardingTours.stepsFor(tour).firstOrNull()?.target == ProOnboardingTarget.TrainingDemoBanner
    }
