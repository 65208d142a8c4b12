/*
 * Builds the body of the root layout inside a BoxWithConstraints scope, from state holders passed
 * in by the caller. It shows modal dialogs for a pending legacy decision, a hazard latch alert, an
 * available update and a what's-new release, then hosts either the simple or the pro layout inside
 * its onboarding provider. Several LaunchedEffect blocks re-run helper functions when their keys
 * change: the width class, the first-run flag, the pending update, the training demo inputs and
 * the language inputs. Dialog buttons call back into the DeviceManager's legacy, hazard and
 * instrument parts. The update dialog reads the shared pendingManifest flow of
 * UpdateUiCoordinator.
 */
package com.garvimex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.deviceops.HazardLatchOps
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.ui.onboarding.pro.ProOnboardingController
import com.garvimex.ui.onboarding.pro.ProvideProOnboarding
import com.garvimex.ui.simple.ProvideSimpleOnboarding
import com.garvimex.ui.simple.SimpleOnboardingController
import com.garvimex.update.PostUpdateResultHost
import com.garvimex.update.UpdateAvailableDialog
import com.garvimex.update.UpdateUiCoordinator
import com.garvimex.whatsnew.WhatsNewDialog
import com.garvimex.whatsnew.WhatsNewPrefs
import com.garvimex.whatsnew.WhatsNewRelease

/**
 * Content of the root layout: legacy and hazard dialogs, update checks, the what's-new dialog
 * and the simple or pro onboarding host.
 */
@Composable
private fun BoxWithConstraintsScope.AppRootLayoutContent(
    showLegacyRecordingDialog: Boolean,
    isDark: Boolean,
    manager: DeviceManager,
    dataFlowDelegate: State<DeviceData?>,
    trainingDemoActiveDelegate: State<Boolean>,
    uiDeviceDelegate: State<Device?>,
    appLanguageDelegate: MutableState<AppLanguage>,
    useSimpleLayout: Boolean,
    simpleOnboarding: SimpleOnboardingController,
    proOnboarding: ProOnboardingController,
    navigationState: NavigationState,
    pendingDecisionDelegate: State<LegacyDeviceOps.LegacyNonOffDecision?>,
    isDeviceLoadingDelegate: State<Boolean>,
    hazardLatchAlertDelegate: State<HazardLatchOps.Alert?>,
    showUiModeFirstRunDelegate: MutableState<Boolean>,
    uiModeDelegate: MutableState<InstrumentUiMode?>,
    showSimpleSettingsDelegate: MutableState<Boolean>,
    showWelcome: Boolean,
    mainScreensRetained: MainScreensRetained,
    canOpenWithoutDevice: Boolean
) {
    // Narrow windows collapse the navigation automatically
    val autoCollapse = maxWidth <= 1080.dp
    // Keyed on the boolean rather than the width, so applyAutoCollapse runs once each time the
    // window crosses 1080 dp (for example shrinking from 1200 to 1000 dp), not on every resize.
    LaunchedEffect(autoCollapse) {
        applyAutoCollapse(navigationState, autoCollapse)
    }
    // The legacy dialog needs both the flag and a non-null pending decision; with the flag set but
    // no decision, nothing is drawn.
    if (showLegacyRecordingDialog) {
        val decision = pendingDecisionDelegate.value
        if (decision != null) {
            val isLoading = isDeviceLoadingDelegate.value
            // Both button lambdas are remembered per manager, so recompositions pass the same
            // instances while the manager is unchanged.
            LegacyNonOffDecisionDialog(
                isDark,
                decision,
                isLoading,
                remember(manager) { { manager.legacy.dismissPendingLegacyNonOffDecision() } },
                remember(manager) {
                    {
                        // The switch-off callback reports whether the session was saved, plus a
                        // message, and both go on to onLegacySwitchOffResult.
                        manager.legacy.saveCurrentSessionSafelyAndSwitchOff { saved: Boolean, message: String ->
                            onLegacySwitchOffResult(manager, saved, message)
                        }
                    }
                }
            )
        }
    }
    val hazardAlert = hazardLatchAlertDelegate.value
    if (hazardAlert != null) {
        // A missing summary falls back to an empty string, so the alert still opens without text.
        val text = hazardAlert.summaryText ?: ""
        val isLoading = isDeviceLoadingDelegate.value
        HazardLatchAlertDialog(
            isDark,
            text,
            isLoading,
            remember(manager) { { manager.hazard.dismissHazardLatchAlert() } },
            remember(manager, useSimpleLayout, dataFlowDelegate) {
                {
                    // The alert is dismissed first in both layouts; only the pro layout also moves
                    // navigation to the Report screen before the violations tab is requested.
                    manager.hazard.dismissHazardLatchAlert()
                    if (useSimpleLayout) {
                        manager.hazard.requestReportViolationsTab()
                    } else {
                        navigationState.currentScreen = Screen.Report
                        manager.hazard.requestReportViolationsTab()
                    }
                    // Load the session list when it is not there yet
                    if (dataFlowDelegate.value?.sessions.isNullOrEmpty()) {
                        // Sessions are fetched only when the current data is null or its session
                        // list is empty, so an already loaded list is not requested again.
                        manager.instrument.getSessions(true)
                    }
                }
            }
        )
    }
    val pendingUpdateDelegate = UpdateUiCoordinator.pendingManifest.collectAsState()
    // Keyed on Unit, so the check is scheduled once each time this content enters composition, not
    // on recomposition.
    LaunchedEffect(Unit) {
        UpdateUiCoordinator.scheduleCheckOnce()
    }
    val pendingManifest = pendingUpdateDelegate.value
    if (pendingManifest != null) {
        UpdateAvailableDialog(pendingManifest, isDark, remember { { UpdateUiCoordinator.dismissUpdateDialog() } })
    }
    PostUpdateResultHost(isDark)
    val showWhatsNewDelegate = remember { mutableStateOf(false) }
    val whatsNewReleaseDelegate = remember { mutableStateOf<WhatsNewRelease?>(null) }
    // Re-runs when the first-run screen toggles or the pending manifest changes; the helper gets
    // the holders and may fill in the release and raise the show flag.
    LaunchedEffect(showUiModeFirstRunDelegate.value, pendingUpdateDelegate.value) {
        maybeShowWhatsNew(showUiModeFirstRunDelegate, pendingUpdateDelegate, whatsNewReleaseDelegate, showWhatsNewDelegate)
    }
    if (showWhatsNewDelegate.value) {
        val whatsNewRelease = whatsNewReleaseDelegate.value
        if (whatsNewRelease != null) {
            WhatsNewDialog(
                whatsNewRelease,
                remember(whatsNewRelease) {
                    {
                        // Closing records the release's version key as shown, then clears both
                        // holders, so the dialog hides and drops its release.
                        WhatsNewPrefs.markShown(whatsNewRelease.versionKey)
                        showWhatsNewDelegate.value = false
                        whatsNewReleaseDelegate.value = null
                    }
                }
            )
        }
    }
    val trainingDemoActive = trainingDemoActiveDelegate.value
    val uiDevice = uiDeviceDelegate.value
    // The session count, not the list itself, is the key, so the sync re-runs when sessions are
    // added or removed, or when data goes from null to loaded.
    val size = dataFlowDelegate.value?.sessions?.size
    LaunchedEffect(trainingDemoActive, uiDevice, size) {
        syncTrainingDemo(manager, dataFlowDelegate, trainingDemoActiveDelegate, uiDeviceDelegate)
    }
    val appLanguage = appLanguageDelegate.value
    val serialNumber = uiDeviceDelegate.value?.serialNumber
    val size2 = dataFlowDelegate.value?.sessions?.size
    // The language sync re-runs on a language change, a different device serial number, or a
    // change in session count.
    LaunchedEffect(appLanguage, serialNumber, size2) {
        syncAppLanguage(manager, appLanguageDelegate)
    }
    // The first-run mode picker fades in over 320 ms and out over 280 ms instead of appearing or
    // vanishing at once.
    AnimatedVisibility(
        visible = showUiModeFirstRunDelegate.value,
        enter = fadeIn(tween(320)),
        exit = fadeOut(tween(280))
    ) {
        UiModeFirstRunContent(uiModeDelegate, showUiModeFirstRunDelegate)
    }
    // Exactly one layout is composed, each wrapped in the provider for its own onboarding
    // controller.
    if (useSimpleLayout) {
        ProvideSimpleOnboarding(simpleOnboarding) {
            SimpleLayoutContent(simpleOnboarding, showUiModeFirstRunDelegate, isDark, manager, showSimpleSettingsDelegate, showWelcome, mainScreensRetained, appLanguageDelegate, uiModeDelegate)
        }
    } else {
        ProvideProOnboarding(proOnboarding) {
            ProLayoutContent(proOnboarding, navigationState, isDark, showWelcome, canOpenWithoutDevice, manager, mainScreensRetained, appLanguageDelegate, uiModeDelegate)
        }
    }
}
