/*
 * Builds the root composable body: it remembers navigation and onboarding state and the retained
 * main-screen state per manager, and exposes the manager's flows as Compose state. It derives
 * whether the legacy recording dialog shows. A launched effect reruns the automatic legacy
 * recording action when the pending decision, the prefs revision or the training-demo flag
 * changes. All of this state goes to AppRootScaffoldContent inside a Scaffold, which supplies the
 * padding.
 */
package com.garvimex

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garvimex.common.AppLanguage
import com.garvimex.common.LegacyRecordingOnConnectPrefs
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.hid.DeviceManager
import com.garvimex.training.prepForTrainingDemo
import com.garvimex.ui.onboarding.pro.ProOnboardingController
import com.garvimex.ui.simple.SimpleOnboardingController

// Root app content: remembered screen state, the legacy recording and pending decision flows, and the scaffold.
@Composable
internal fun AppRootBody(
    manager: DeviceManager,
    unitsVersion: State<Long>,
    appLanguageState: MutableState<AppLanguage>
) {
    // Reading the epoch makes this content recompose when display units change.
    readDisplayUnitsEpoch(unitsVersion)
    val navigationState = remember { NavigationState() }
    val simpleOnboarding = remember { SimpleOnboardingController() }
    val mainScreensRetained = remember(manager) { MainScreensRetained(manager) }
    // Keyed on manager and mainScreensRetained, so a new manager rebuilds the controller. The also
    // block then runs again and points the training demo's retainedPreparer at the current
    // retained state. The controller receives a lambda returning manager, not the manager value.
    val proOnboarding = remember(manager, mainScreensRetained) {
        ProOnboardingController { manager }.also {
            manager.trainingDemo.retainedPreparer = { data -> mainScreensRetained.prepForTrainingDemo(data) }
        }
    }
    val uiMode = remember { mutableStateOf(UiModePrefs.mode()) }
    val showSimpleSettings = remember { mutableStateOf(false) }
    // Computed once when first remembered. The first-run prompt needs desktop mode support, a
    // user-visible simple mode and no mode chosen yet.
    val showUiModeFirstRun = remember {
        mutableStateOf(
            UiModePrefs.isDesktopUiModeSupported() &&
                UiModePrefs.isSimpleModeUserVisible() &&
                !UiModePrefs.hasUserChosenMode()
        )
    }
    // Not remembered, so it is recomputed on each recomposition. Without desktop support the
    // layout is never simple, even when uiMode holds SIMPLE.
    val useSimpleLayout = UiModePrefs.isDesktopUiModeSupported() && uiMode.value == UiMode.SIMPLE
    val pendingDecision = manager.legacy.pendingLegacyNonOffDecision.collectAsState()
    val trainingDemoActive = manager.trainingDemoIsActive.collectAsState()
    val isDeviceLoading = manager.isLoadingState.collectAsState()
    val hazardLatchAlert = manager.hazard.pendingHazardLatchAlert.collectAsState()
    val dataFlow = manager.dataFlow.collectAsState()

    // Used only as a remember and effect key. shouldShowDialog reads prefs directly, so without
    // this tick a prefs change would not recompute the dialog flag.
    val legacyRecordingPrefsTick = LegacyRecordingOnConnectPrefs.changeRevision.collectAsState()
    val showLegacyRecordingDialog = remember(pendingDecision.value, legacyRecordingPrefsTick.value) {
        pendingDecision.value != null && LegacyRecordingOnConnectPrefs.shouldShowDialog()
    }

    // A change in any key cancels the running effect and starts a new one.
    LaunchedEffect(
        pendingDecision.value,
        legacyRecordingPrefsTick.value,
        trainingDemoActive.value
    ) { applyLegacyRecordingAutoAction(manager, pendingDecision, trainingDemoActive) }

    Scaffold { padding ->
        AppRootScaffoldContent(
            manager,
            navigationState,
            trainingDemoActive,
            showLegacyRecordingDialog,
            dataFlow,
            appLanguageState,
            useSimpleLayout,
            simpleOnboarding,
            proOnboarding,
            pendingDecision,
            isDeviceLoading,
            hazardLatchAlert,
            showUiModeFirstRun,
            uiMode,
            showSimpleSettings,
            mainScreensRetained,
            padding
        )
    }
}

/**
 * The caller discards the returned value; only the state read matters.
 */
private fun readDisplayUnitsEpoch(displayUnitsEpoch: State<Long>): Long =
    displayUnitsEpoch.value
