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
import com.garvimex.common.UiMode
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

private fun setUiMode(uiMode: MutableState<UiMode>, mode: UiMode) {
    uiMode.value = mode
}

private fun isShowSimpleSettings(showSimpleSettings: MutableState<Boolean>): Boolean {
    return showSimpleSettings.value
}

private fun setShowSimpleSettings(showSimpleSettings: MutableState<Boolean>, show: Boolean) {
    showSimpleSettings.value = show
}

fun isShowUiModeFirstRun(showUiModeFirstRun: MutableState<Boolean>): Boolean {
    return showUiModeFirstRun.value
}

// Decides whether the UI mode choice should be offered on first launch.
private fun appRootEffect(
    winLegacyDesktop: Boolean,
    simpleOnboarding: SimpleOnboardingController,
    showUiModeFirstRun: MutableState<Boolean>,
) {
    // Legacy desktop never gets the first-run UI mode prompt.
    if (winLegacyDesktop) {
        return
    }
    // Nothing is decided until onboarding state has loaded, so the prompt is not raised from the
    // controller's state before loading.
    if (!simpleOnboarding.loadFinished) return
    if (simpleOnboarding.shouldAskUiModeOnFirstLaunch) {
        // This only ever raises the flag; hiding the prompt again is left to whoever else holds
        // it.
        showUiModeFirstRun.value = true
    }
}

@Composable
private fun AppRootBoxContent(
    winLegacyDesktop: Boolean,
    simpleOnboarding: SimpleOnboardingController,
    showUiModeFirstRun: MutableState<Boolean>,
    isDark: Boolean,
    manager: DeviceManager,
    showSimpleSettings: MutableState<Boolean>,
    showWelcome: Boolean,
    mainScreensRetained: MainScreensRetained,
    appLanguage: MutableState<String>,
    uiMode: MutableState<UiMode>,
) {
    // Keyed on the flag's current value, so the effect runs again whenever the flag flips. Setting
    // it to true here causes one more run that changes nothing. A change in loadFinished alone
    // does not restart it.
    LaunchedEffect(isShowUiModeFirstRun(showUiModeFirstRun)) {
        appRootEffect(winLegacyDesktop, simpleOnboarding, showUiModeFirstRun)
    }

    // Children of this Box draw in order, so the overlay, update banner and toast declared after
    // the Column sit on top of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null file from the picker is ignored, so the current ECL config stays loaded.
            SimpleModeTopBar(
                onOpenSettings = { setShowSimpleSettings(showSimpleSettings, true) },
                onShowHelp = { simpleOnboarding.start() },
                onOpenEcl = {
                    pickOpenEclFileAsync { file -> if (file != null) manager.ecl.loadEclConfig(file) }
                },
            )
            ConnectAutoSaveBanner(
                modifier = Modifier.padding(horizontal = Spacing.md),
            )

            // weight(1f) gives this area whatever height the top bar and auto-save banner leave.
            Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Settings takes precedence over both the welcome screen and the workspace.
                if (isShowSimpleSettings(showSimpleSettings)) {
                    SimpleModeWidthBox(Modifier.fillMaxSize()) {
                        // Back and close both just hide settings. A mode change hides settings
                        // first, then applies the new mode.
                        SettingsScreen(
                            currentLanguage = appLanguage.value,
                            onBack = { setShowSimpleSettings(showSimpleSettings, false) },
                            onClose = { setShowSimpleSettings(showSimpleSettings, false) },
                            onLanguageChange = { appLanguage.value = it },
                            onModeChanged = {
                                setShowSimpleSettings(showSimpleSettings, false)
                                setUiMode(uiMode, it)
                            },
                        )
                    }
                } else {
                    if (showWelcome) {
                        SimpleModeWidthBox(Modifier.fillMaxSize()) {
                            Box(
                                Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                WelcomeScreen(
                                    isDark = isDark,
                                    onLoadEclClick = {
                                        pickOpenEclFileAsync { file ->
                                            if (file != null) manager.ecl.loadEclConfig(file)
                                        }
                                    },
                                )
                            }
                        }
                    } else {
                        SimpleWorkspaceScreen(
                            retained = mainScreensRetained,
                            onSwitchToProMode = {
                                setUiMode(uiMode, UiMode.PRO)
                            },
                        )
                    }
                }
            }
        }

        SimpleOnboardingOverlay(simpleOnboarding)
        UpdateFlowBanner(
            isDark = isDark,
            modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.md),
        )
        // Declared last so toasts draw above the update banner and the onboarding overlay.
        ActionToastHost(isDark)
    }
}
