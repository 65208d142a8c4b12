/*
 * Describes one pro tour step: its highlighted target, title and body text keys, and an optional
 * screen.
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
