/*
 * Builds the simple-mode root screen: a top bar and auto-save banner above a body that shows
 * settings, the welcome screen or the workspace, with the tour overlay, update banner and toast
 * host stacked over it. All shared state lives in MutableState holders owned by the caller, and
 * the small helpers here read or write them. On entry and on each change of the first-run flag,
 * the effect first decides whether to offer the mode prompt and only then hands over to the
 * onboarding start, so that start sees the flag as just set.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.connect.ConnectAutoSaveBanner
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.ActionToastHost
import com.garvimex.theme.Spacing
import com.garvimex.ui.simple.SimpleModeTopBar
import com.garvimex.ui.simple.SimpleModeWidthBox
import com.garvimex.ui.simple.SimpleOnboardingController
import com.garvimex.ui.simple.SimpleOnboardingOverlay
import com.garvimex.ui.simple.SimpleWorkspaceScreen
import com.garvimex.update.UpdateFlowBanner

/**
 * The workspace's switch-to-Pro callback uses this; any composable reading the same holder
 * recomposes with the new mode.
 */
internal fun setUiMode(uiMode: MutableState<UiMode>, mode: UiMode) {
    uiMode.value = mode
}

/**
 * Reading .value during composition, as the body check does, subscribes that scope to later
 * changes of the flag.
 */
private fun isShowSimpleSettings(showSimpleSettings: MutableState<Boolean>): Boolean {
    return showSimpleSettings.value
}

/**
 * Only ever called with true here, from the top bar; hiding is left to the settings content.
 */
private fun setShowSimpleSettings(showSimpleSettings: MutableState<Boolean>, show: Boolean) {
    showSimpleSettings.value = show
}

/**
 * Used as the LaunchedEffect key, so its value at composition time decides when the effect
 * restarts.
 */
fun isShowUiModeFirstRun(showUiModeFirstRun: MutableState<Boolean>): Boolean {
    return showUiModeFirstRun.value
}

// Decides whether the UI mode choice should be offered on first launch.
private fun offerUiModeChoiceOnFirstRun(
    winLegacyDesktop: Boolean,
    simpleOnboarding: SimpleOnboardingController,
    showUiModeFirstRun: MutableState<Boolean>,
) {
    // On legacy desktop the prompt is never offered and the flag is left as it was.
    if (winLegacyDesktop) {
        return
    }
    // Nothing is decided while the simple tour is running, so the prompt never covers it.
    if (simpleOnboarding.isActive) return
    // Example: simple mode visible and no mode chosen yet sets the flag to true; once a mode has
    // been chosen, the flag is left alone. This helper never sets it back to false.
    if (UiModePrefs.isSimpleModeUserVisible() && !UiModePrefs.hasUserChosenMode()) {
        showUiModeFirstRun.value = true
    }
}

@Composable
internal fun SimpleUiRoot(
    winLegacyDesktop: Boolean,
    simpleOnboarding: SimpleOnboardingController,
    showUiModeFirstRun: MutableState<Boolean>,
    isDark: Boolean,
    manager: DeviceManager,
    showSimpleSettings: MutableState<Boolean>,
    showWelcome: Boolean,
    mainScreensRetained: MainScreensRetained,
    appLanguage: MutableState<AppLanguage>,
    uiMode: MutableState<UiMode>,
) {
    // Keyed on the flag's current value, so the effect runs again whenever the flag flips. Setting
    // it to true here causes one more run that changes nothing. A change in the tour state alone
    // does not restart it. Once no prompt is shown, the first-run simple tour starts.
    LaunchedEffect(isShowUiModeFirstRun(showUiModeFirstRun)) {
        // Must run before the onboarding call so the flag it may set is already visible there in
        // the same pass.
        offerUiModeChoiceOnFirstRun(winLegacyDesktop, simpleOnboarding, showUiModeFirstRun)
        startSimpleOnboarding(winLegacyDesktop, simpleOnboarding, showUiModeFirstRun)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // File loading is asynchronous; a null result, such as a cancelled picker, loads
            // nothing.
            SimpleModeTopBar(
                onOpenSettings = { setShowSimpleSettings(showSimpleSettings, true) },
                onOpenInstruction = { simpleOnboarding.start() },
                onLoadEcl = {
                    pickOpenEclFileAsync { file -> if (file != null) manager.ecl.loadEclConfig(file) }
                },
            )
            ConnectAutoSaveBanner(
                modifier = Modifier.padding(horizontal = Spacing.md),
            )

            // weight(1f) gives the body all the height left after the top bar and banner.
            Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Settings take priority over both welcome and workspace, so opening settings
                // hides whichever was showing.
                if (isShowSimpleSettings(showSimpleSettings)) {
                    SimpleModeWidthBox(Modifier.fillMaxSize()) {
                        // Back just hides settings. Switching to Pro also hides settings.
                        SimpleModeContent(appLanguage, showSimpleSettings, uiMode)
                    }
                } else {
                    if (showWelcome) {
                        SimpleModeWidthBox(Modifier.fillMaxSize()) {
                            Box(
                                Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Offers the same file-open path as the top bar, with the same
                                // null check.
                                WelcomeScreen(
                                    isDark = isDark,
                                    onOpenFile = {
                                        pickOpenEclFileAsync { file ->
                                            if (file != null) manager.ecl.loadEclConfig(file)
                                        }
                                    },
                                )
                            }
                        }
                    } else {
                        // Retained screen state is passed in so the workspace keeps it across
                        // recompositions of this root.
                        SimpleWorkspaceScreen(
                            retained = mainScreensRetained,
                            onSwitchToPro = {
                                setUiMode(uiMode, UiMode.PRO)
                            },
                        )
                    }
                }
            }
        }

        // Drawn after the Column in the same Box, so the overlay, the banner and then the toasts
        // sit on top of the screen content.
        SimpleOnboardingOverlay(simpleOnboarding)
        UpdateFlowBanner(
            isDark = isDark,
            modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.md),
        )
        ActionToastHost(isDark)
    }
}
