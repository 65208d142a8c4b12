/*
 * Builds the app's root content. It collects state from the device manager's flows and the UI-mode
 * and legacy-recording prefs, and works out which dialogs to show. Everything is then passed, with
 * the Scaffold padding, to scaffoldContent.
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
import com.garvimex.common.LegacyRecordingOnConnectPrefs
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.hid.DeviceManager
import com.garvimex.ui.onboarding.pro.ProOnboardingController
import com.garvimex.ui.simple.SimpleOnboardingController

@Composable
private fun AppRootContent(manager: DeviceManager, displayUnitsEpoch: State<Long>, appLanguage: MutableState<AppLanguage>) {
    // Read so that the content recomposes when the display units change.
    @Suppress("UNUSED_VARIABLE")
    val tick = displayUnitsEpoch.value

    val navigationState = remember { NavigationState() }
    val onboardingController = remember { SimpleOnboardingController() }
    /** Один набор ретейнов на менеджер. */
    val proRetained = remember(manager) { MainScreensRetained(manager) }
    // Rebuilt only when manager or proRetained changes. Creating it also registers a preparer on
    // trainingDemo, so demo data is prepared into the same proRetained set that is passed to
    // scaffoldContent.
    val proOnboarding = remember(manager, proRetained) {
        ProOnboardingController { manager }.also { onboarding ->
            manager.trainingDemo.setRetainedPreparer { data ->
                prepareRetained(proRetained, data)
            }
        }
    }
    val uiMode = remember { mutableStateOf(UiModePrefs.mode()) }
    val showDesktopModeSettings = remember { mutableStateOf(false) }
    // Remembered without keys, so it is computed once. It starts true only when desktop UI mode is
    // supported, simple mode is user-visible and the user has not yet chosen a mode.
    val showUiModeDialog = remember {
        mutableStateOf(
            UiModePrefs.isDesktopUiModeSupported() &&
                UiModePrefs.isSimpleModeUserVisible() &&
                !UiModePrefs.hasUserChosenMode()
        )
    }

    // Recomputed on every recomposition. A stored SIMPLE mode is ignored while desktop UI mode is
    // unsupported.
    val useSimpleUi = UiModePrefs.isDesktopUiModeSupported() && uiMode.value == UiMode.SIMPLE

    val pendingLegacyDecisionState = manager.legacy.pendingLegacyNonOffDecision.collectAsState()
    val deviceLoadingUi = manager.isLoadingState().collectAsState()
    val hazardNotify = manager.hazard.pendingHazardLatchAlert.collectAsState()
    val dataFlow = manager.dataFlow.collectAsState()

    // Ревизия настроек записи при подключении legacy-устройств: ключ для remember
    // ниже, чтобы флаг диалога пересчитывался после изменения настроек.
    val legacyRecordingPrefsTick = LegacyRecordingOnConnectPrefs.changeRevision.collectAsState()
    val legacyRecordingPrefsTickValue = legacyRecordingPrefsTick.value
    val pendingForDialog = pendingLegacyDecisionState.value
    // Keyed on the pending decision and the prefs revision. If the prefs change while a decision
    // is pending, the revision changes and shouldShowDialog is asked again.
    val showLegacyRecordingDialog = remember(pendingForDialog, legacyRecordingPrefsTickValue) {
        pendingLegacyDecisionState.value != null &&
            LegacyRecordingOnConnectPrefs.shouldShowDialog()
    }

    // Restarts on the same keys as the flag above. It reconciles the pending decision with the
    // stored prefs only while one is pending.
    LaunchedEffect(pendingForDialog, legacyRecordingPrefsTickValue) {
        if (pendingLegacyDecisionState.value != null) {
            manager.legacy.syncPendingLegacyDialogWithStoredPrefs()
        }
    }

    Scaffold { paddingValues ->
        scaffoldContent(manager, navigationState, showLegacyRecordingDialog, dataFlow, appLanguage, useSimpleUi, onboardingController, proOnboarding, pendingLegacyDecisionState, deviceLoadingUi, hazardNotify, showUiModeDialog, uiMode, showDesktopModeSettings, proRetained, paddingValues,)
    }
}
