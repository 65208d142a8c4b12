package com.garvimex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvimex.common.UiMode
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.ActionToastHost
import com.garvimex.theme.Spacing
import com.garvimex.ui.simple.SimpleModeTopBar
import com.garvimex.ui.simple.SimpleModeWidthBox
import com.garvimex.ui.simple.SimpleOnboardingController
import com.garvimex.ui.simple.SimpleOnboardingOverlay
import com.garvimex.ui.simple.SimpleWorkspaceScreen
import com.garvimex.update.UpdateFlowBanner
import kotlinx.coroutines.flow.first

// This part of the AppKt class holds the body of the app's root content: it lays out
// the top bar, the settings, welcome or workspace screen, the onboarding overlay,
// the update banner and the action toast host.
// Members used here but declared elsewhere in the class:
//   private fun appRootPickFile(manager: DeviceManager, file: File): Unit
//   private fun appRootWelcome(isDark: Boolean, manager: DeviceManager, boxScope: BoxScope): Unit
//   private fun appRootSetUiMode(uiMode: MutableState<UiMode>, mode: UiMode)
//   private fun appRootShowSimpleSettings(state: MutableState<Boolean>): Boolean
//   private fun appRootSetShowSimpleSettings(state: MutableState<Boolean>, value: Boolean)
//   fun appRootShowUiModeFirstRun(state: MutableState<Boolean>): Boolean
//   fun appRootSimpleSettings(appLanguage: MutableState<String>, showSimpleSettings: MutableState<Boolean>, uiMode: MutableState<UiMode>, boxScope: BoxScope)
@Composable
private fun AppRootContent(
    isDark: Boolean,
    manager: DeviceManager,
    uiMode: MutableState<UiMode>,
    showUiModeFirstRun: MutableState<Boolean>,
    simpleOnboarding: SimpleOnboardingController,
    showSimpleSettings: MutableState<Boolean>,
    showWelcome: Boolean,
    mainScreensRetained: MainScreensRetained,
    appLanguage: MutableState<String>,
) {
    val firstRunVisible = appRootShowUiModeFirstRun(showUiModeFirstRun)

    // Keyed on the visibility flag, so the wait restarts each time it flips. A false value does
    // nothing, and the flag is only ever cleared here, never set.
    LaunchedEffect(firstRunVisible) {
        if (!firstRunVisible) return@LaunchedEffect
        // snapshotFlow emits the current value first, so an overlay that is already inactive
        // clears the flag at once. If this content leaves composition while the overlay is still
        // active, the wait is cancelled and the flag stays true.
        snapshotFlow { simpleOnboarding.overlayActive }.first { active -> !active }
        showUiModeFirstRun.value = false
    }

    // Children of a Box draw in order, so everything after the Column stacks above the screens.
    // The toast host comes last and sits on top.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            SimpleModeTopBar(
                onOpenSettings = { appRootSetShowSimpleSettings(showSimpleSettings, true) },
                onReplayTour = simpleOnboarding::start,
                onOpenEcl = {
                    pickOpenEclFileAsync { file -> appRootPickFile(manager, file) }
                },
            )
            // weight(1f) gives this area all the height left below the top bar.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Settings win over welcome, and welcome wins over the workspace, even when
                // several flags are set.
                if (appRootShowSimpleSettings(showSimpleSettings)) {
                    SimpleModeWidthBox(Modifier.fillMaxSize()) {
                        appRootSimpleSettings(appLanguage, showSimpleSettings, uiMode, this)
                    }
                } else if (showWelcome) {
                    SimpleModeWidthBox(Modifier.fillMaxSize()) {
                        appRootWelcome(isDark, manager, this)
                    }
                } else {
                    SimpleWorkspaceScreen(
                        mainScreensRetained = mainScreensRetained,
                        onOpenProMode = { appRootSetUiMode(uiMode, UiMode.PRO) },
                    )
                }
            }
        }

        SimpleOnboardingOverlay(simpleOnboarding)
        UpdateFlowBanner(
            isDark = isDark,
            modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.md),
        )

        // Action toast overlay.
        ActionToastHost(isDark = isDark)
    }
}
