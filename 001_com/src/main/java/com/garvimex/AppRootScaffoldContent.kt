package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.deviceops.HazardLatchOps
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.onboarding.pro.ProOnboardingController
import com.garvimex.ui.simple.SimpleOnboardingController

/**
 * Root content inside the Scaffold: decides whether the welcome flow is needed, starts the USB
 * service, then hosts everything in a full-size, padded box with the theme background.
 */
@Composable
internal fun AppRootScaffoldContent(
    manager: DeviceManager,
    navigationState: NavigationState,
    trainingDemoActiveState: State<Boolean>,
    showLegacyRecordingDialog: Boolean,
    dataFlowState: State<DeviceData?>,
    appLanguageState: MutableState<AppLanguage>,
    useSimpleLayout: Boolean,
    simpleOnboarding: SimpleOnboardingController,
    proOnboarding: ProOnboardingController,
    pendingDecisionState: State<LegacyDeviceOps.LegacyNonOffDecision?>,
    isDeviceLoadingState: State<Boolean>,
    hazardLatchAlertState: State<HazardLatchOps.Alert?>,
    showUiModeFirstRunState: MutableState<Boolean>,
    uiModeState: MutableState<UiMode>,
    showSimpleSettingsState: MutableState<Boolean>,
    mainScreensRetained: MainScreensRetained,
    contentPaddingValues: PaddingValues,
) {
    // Reading .value here makes this composable recompose when the theme switches between dark and
    // light.
    val isDark = LocalThemeIsDark.current.value
    val bgColor = DS.bg(isDark)
    // Collected as state so that connecting a device or starting the training demo recomposes this
    // screen and updates showWelcome.
    val uiDeviceState = manager.ecl.uiDevice.collectAsState()
    // Without a connected device and outside the training demo, show the welcome screen.
    val showWelcome = uiDeviceState.value == null && !trainingDemoActiveState.value
    // Screens that can open without a loaded .ecl configuration.
    val canOpenWithoutDevice = openWithoutLoadedEclConfig(navigationState.currentScreen)
    // Keyed on both showWelcome and the current screen, so the USB service start is re-evaluated
    // whenever either changes. Without this start no logger is ever seen.
    LaunchedEffect(showWelcome, navigationState.currentScreen) {
        startupUsbService(showWelcome, navigationState)
    }
    // The BoxWithConstraints scope is passed down so the content can size itself from the
    // available width and height.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPaddingValues)
            .background(bgColor)
    ) {
        AppRootContent(
            showLegacyRecordingDialog,
            isDark,
            manager,
            dataFlowState,
            trainingDemoActiveState,
            uiDeviceState,
            appLanguageState,
            useSimpleLayout,
            simpleOnboarding,
            proOnboarding,
            navigationState,
            pendingDecisionState,
            isDeviceLoadingState,
            hazardLatchAlertState,
            showUiModeFirstRunState,
            uiModeState,
            showSimpleSettingsState,
            showWelcome,
            mainScreensRetained,
            canOpenWithoutDevice,
        )
    }
}
