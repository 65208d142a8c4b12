/*
 * Starts simple onboarding after a 360 ms pause, but only outside legacy desktops, when the
 * UI-mode first-run screen is hidden and a pending first run exists.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.SimpleOnboardingPrefs
import com.garvimex.ui.simple.SimpleOnboardingController
import kotlinx.coroutines.delay

internal suspend fun startSimpleOnboarding(
    winLegacyDesktop: Boolean,
    simpleOnboarding: SimpleOnboardingController,
    showUiModeFirstRun: MutableState<Boolean>,
) {
    if (winLegacyDesktop) return
    if (showUiModeFirstRun.value) return
    // Reached only after both earlier guards pass.
    if (!SimpleOnboardingPrefs.consumePendingFirstRun()) return
    delay(360)
    simpleOnboarding.start()
}
