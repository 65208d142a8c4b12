/*
 * One Pro tour step: highlighted target, text keys and optional destination screen.
 */
package com.garvimex.ui.onboarding.pro

import com.garvimex.Screen
import com.garvimex.TrKey

data class ProCoachmarkStep(
    val target: ProOnboardingTarget,
    val titleKey: TrKey,
    val bodyKey: TrKey,
    val navigateTo: Screen? = null,
)
