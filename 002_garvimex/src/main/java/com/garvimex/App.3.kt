/*
 * Builds the root screen: it reads the theme, subscribes to the manager's device and training-demo
 * flows, and works out whether the welcome state applies. A keyed effect keeps navigation in line
 * with that state, switching between Splash and Main. All hoisted state holders and the derived
 * flags are then passed to appRootLambdaContent inside a BoxWithConstraints. The small accessor
 * functions wrap reads and writes of Compose state holders, so a read made during composition
 * subscribes the caller to later changes.
 */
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

// Composable content of the root screen and small state accessors used by the root screen.
private fun readUiMode(uiModeState: MutableState<UiMode>): UiMode = uiModeState.value
/**
 * A write through the MutableState schedules recomposition of each composable that read it, so a
 * mode change redraws the root screen with no extra signalling.
 */
private fun writeUiMode(uiModeState: MutableState<UiMode>, mode: UiMode) { uiModeState.value = mode }
private fun readShowSimpleSettings(showSimpleSettingsState: MutableState<Boolean>): Boolean = showSimpleSettingsState.value
private fun writeShowSimpleSettings(showSimpleSettingsState: MutableState<Boolean>, value: Boolean) { showSimpleSettingsState.value = value }
private fun readShowUiModeFirstRun(showUiModeFirstRunState: MutableState<Boolean>): Boolean = showUiModeFirstRunState.value
private fun writeShowUiModeFirstRun(showUiModeFirstRunState: MutableState<Boolean>, value: Boolean) { showUiModeFirstRunState.value = value }
/**
 * From here down, the readers take State rather than MutableState, so these call points cannot
 * write back.
 */
private fun readPendingDecision(pendingDecisionState: State<LegacyDeviceOps.LegacyNonOffDecision>): LegacyDeviceOps.LegacyNonOffDecision = pendingDecisionState.value
private fun readIsDeviceLoading(isDeviceLoadingState: State<Boolean>): Boolean = isDeviceLoadingState.value
private fun readHazardLatchAlert(hazardLatchAlertState: State<HazardLatchOps.Alert?>): HazardLatchOps.Alert? = hazardLatchAlertState.value
private fun readDataFlow(dataFlowState: State<DeviceData?>): DeviceData? = dataFlowState.value
private fun readLegacyRecordingPrefsTick(legacyRecordingPrefsTickState: State<Int>): Int = legacyRecordingPrefsTickState.value


@Composable
private fun appRootContent(
    manager: DeviceManager,
    navigationState: NavigationState,
    showLegacyRecordingDialog: Boolean,
    dataFlowState: State<DeviceData?>,
    appLanguageState: MutableState<AppLanguage>,
    useSimpleLayout: Boolean,
    simpleOnboarding: SimpleOnboardingController,
    proOnboarding: ProOnboardingController,
    pendingDecisionState: State<LegacyDeviceOps.LegacyNonOffDecision>,
    isDeviceLoadingState: State<Boolean>,
    hazardLatchAlertState: State<HazardLatchOps.Alert?>,
    showUiModeFirstRunState: MutableState<Boolean>,
    uiModeState: MutableState<UiMode>,
    showSimpleSettingsState: MutableState<Boolean>,
    mainScreensRetained: MainScreensRetained,
    contentPaddingValues: PaddingValues,
) {
    // Reading .value during composition makes this function recompose when the theme switches, and
    // bgColor follows it.
    val isDark = LocalThemeIsDark.current.value
    val bgColor = DS.bg(isDark)
    // collectAsState keeps these flow subscriptions alive while this composable stays in
    // composition. The State objects themselves are handed down, so nested content can read them
    // on its own.
    val uiDeviceState = manager.ecl.uiDevice.collectAsState()
    val trainingDemoActiveState = manager.trainingDemoIsActive.collectAsState()
    val wrenchDevice = appRootUiDevice(uiDeviceState)
    val wrenchTrainingDemo = appRootTrainingDemoActive(trainingDemoActiveState)
    // Без подключённого прибора и вне учебного демо показываем приветствие.
    val showWelcome = (wrenchDevice == null && !wrenchTrainingDemo)
    // Экраны, которые можно открыть без загруженной конфигурации ЭКЛ.
    val canOpenWithoutDevice = openWithoutLoadedEclConfig(navigationState.currentScreen)
    // Keyed on showWelcome and the current screen, the effect reruns whenever either changes. With
    // no device and no demo, on a screen that needs a loaded config, it moves to Splash. When a
    // device appears while Splash is shown, it moves to Main.
    LaunchedEffect(showWelcome, navigationState.currentScreen) {
        // The Splash check stops a repeated navigateTo(Screen.Splash) when the effect reruns while
        // Splash is already current.
        if (showWelcome && !openWithoutLoadedEclConfig(navigationState.currentScreen) && navigationState.currentScreen != Screen.Splash) {
            navigationState.navigateTo(Screen.Splash)
        } else if (!showWelcome && navigationState.currentScreen == Screen.Splash) {
            navigationState.navigateTo(Screen.Main)
        }
    }
    // Padding comes before background, so the color fills only the padded area. The
    // BoxWithConstraints scope is passed on so the content can read the available size.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPaddingValues)
            .background(bgColor)
    ) { appRootLambdaContent(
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
    this@BoxWithConstraints,
) }
}

/**
 * The language reader and writer follow the UI-mode pair: a write replaces the value and
 * recomposes the readers of appLanguageState.
 */
private fun readAppLanguage(appLanguageState: MutableState<AppLanguage>): AppLanguage = appLanguageState.value
private fun writeAppLanguage(appLanguageState: MutableState<AppLanguage>, value: AppLanguage) { appLanguageState.value = value }
private fun readDisplayUnitsEpoch(displayUnitsEpochState: State<Long>): Long = displayUnitsEpochState.value
