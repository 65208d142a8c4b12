/*
 * Starts the simple onboarding controller after a 360 ms pause, but only when no UI-mode first-run
 * prompt is showing and the prefs report a pending first run.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.common.SimpleOnboardingPrefs
import com.garvimex.ui.simple.SimpleOnboardingController

import kotlinx.coroutines.delay

internal suspend fun startFirstRunOnboarding(
    simpleOnboarding: SimpleOnboardingController,
    showUiModeFirstRun: MutableState<Boolean>,
) {
    if (showUiModeFirstRun.value) return
    // Runs after the UI-mode check, so consumePendingFirstRun is not called while that prompt is
    // up.
    if (!SimpleOnboardingPrefs.consumePendingFirstRun()) return
    delay(360)
    simpleOnboarding.start()
}
