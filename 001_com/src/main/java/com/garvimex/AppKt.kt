/*
 * Builds the root content of the app window. It picks whether navigation is collapsed from the
 * available width, then layers the modal dialogs: the legacy recording decision, the hazard latch
 * alert, the update offer and its result, "what's new" and the first-run mode choice. Last, it
 * hosts either the simple or the pro UI tree inside its onboarding provider. All state comes from
 * the caller as State or MutableState holders. Dialogs close by writing back to those holders or
 * by calling the legacy, hazard and instrument parts of DeviceManager. Side effects run in
 * LaunchedEffect blocks keyed on the values they read, so they restart only when those keys
 * change.
 */
package com.garvimex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
import com.garvimex.connect.UsbConnectAutoSaveEffect
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.deviceops.HazardLatchOps
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.ui.onboarding.pro.ProOnboardingController
import com.garvimex.ui.onboarding.pro.ProvideProOnboarding
import com.garvimex.ui.simple.ProvideSimpleOnboarding
import com.garvimex.ui.simple.SimpleOnboardingController
import com.garvimex.ui.simple.UiModeFirstRunDialog
import com.garvimex.update.PostUpdateResultHost
import com.garvimex.update.UpdateAvailableDialog
import com.garvimex.update.UpdateUiCoordinator
import com.garvimex.whatsnew.WhatsNewDialog
import com.garvimex.whatsnew.WhatsNewPrefs
import com.garvimex.whatsnew.WhatsNewRelease
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Of the receiver scope only maxWidth is read. Of the mutable holders, only uiMode and
 * showUiModeFirstRun are written here, by the first-run dialog. The other holders are passed on to
 * the chosen UI root.
 */
@Composable
internal fun BoxWithConstraintsScope.AppRootContent(
    showLegacyRecordingDialog: Boolean,
    isDark: Boolean,
    manager: DeviceManager,
    dataFlow: State<DeviceData?>,
    trainingDemoActive: State<Boolean>,
    uiDevice: State<Device?>,
    appLanguage: MutableState<AppLanguage>,
    useSimpleLayout: Boolean,
    simpleOnboardingController: SimpleOnboardingController,
    proOnboardingController: ProOnboardingController,
    navigationState: NavigationState,
    pendingDecision: State<LegacyDeviceOps.LegacyNonOffDecision?>,
    deviceLoading: State<Boolean>,
    hazardLatchAlert: State<HazardLatchOps.Alert?>,
    showUiModeFirstRun: MutableState<Boolean>,
    uiMode: MutableState<UiMode>,
    showSimpleSettingsState: MutableState<Boolean>,
    showWelcome: Boolean,
    mainScreensRetained: MainScreensRetained,
    canOpenRecordingWithoutDevice: Boolean
) {
        val windowWidth = maxWidth
        // Narrow means at or below 1080 dp, so a width of exactly 1080 dp collapses the navigation
        // and 1081 dp expands it.
        val autoCollapse = windowWidth <= 1080.dp
        // The key is the boolean, not the width, so this reruns only when the window crosses the
        // threshold. A collapse state the user set by hand stays until the next crossing.
        LaunchedEffect(autoCollapse) {
            if (autoCollapse) {
                // A narrow window collapses the navigation.
                if (!navigationState.isNavigationCollapsed) {
                    navigationState.isNavigationCollapsed = true
                }
            } else {
                // Widening past the threshold re-expands the navigation even if it was collapsed
                // by hand.
                if (navigationState.isNavigationCollapsed) {
                    navigationState.isNavigationCollapsed = false
                }
            }
        }

        if (showLegacyRecordingDialog) {
            // Nothing is shown when no decision is pending, and nothing is shown while the
            // training demo runs.
            pendingDecision.value?.let { decision ->
                if (!trainingDemoActive.value) {
                    // Continue dismisses the decision at once. The safe-save path dismisses it
                    // only when the callback reports ok, so after a failed save the dialog stays
                    // up.
                    LegacyNonOffDecisionDialog(
                        isDark = isDark,
                        decision = decision,
                        isBusy = deviceLoading.value,
                        onContinue = { manager.legacy.dismissPendingLegacyNonOffDecision() },
                        onSafeSaveAndOff = {
                            manager.legacy.saveCurrentSessionSafelyAndSwitchOff { ok, _ ->
                                if (ok) manager.legacy.dismissPendingLegacyNonOffDecision()
                            }
                        }
                    )
                }
            }

        }
        // While the training demo is active the alert is hidden, not cleared, so it shows again
        // afterwards if the alert state is still set.
        hazardLatchAlert.value?.takeUnless {
            trainingDemoActive.value
        }?.let { alert ->
            HazardLatchAlertDialog(
                isDark = isDark,
                message = alert.summaryText.orEmpty(),
                isBusy = deviceLoading.value,
                onDismiss = { manager.hazard.dismissHazardLatchAlert() },
                onOpenReport = {
                    manager.hazard.dismissHazardLatchAlert()
                    if (useSimpleLayout) {
                        // The simple layout has no screen switch here and only requests the
                        // violations tab. The pro layout first switches to the Report screen.
                        manager.hazard.requestReportViolationsTab()
                    } else {
                        navigationState.currentScreen = Screen.Report
                        manager.hazard.requestReportViolationsTab()
                    }
                    val ds = dataFlow.value
                    // Load the sessions if none are known yet
                    if (ds?.sessions.isNullOrEmpty()) {
                        // Sessions are requested only when the data is null or has no sessions, so
                        // an already loaded list is not fetched again.
                        manager.instrument.getSessions(true)
                    }
                }
            )
        }

        // Dialog announcing a pending update.
        val pendingUpdate by UpdateUiCoordinator.pendingManifest
            .collectAsState()
        // The Unit key makes the check run once when this content enters composition, not on each
        // recomposition.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            // Check for updates once on first composition.
            UpdateUiCoordinator.checkNow()
        }
        pendingUpdate?.let { manifest ->
            UpdateAvailableDialog(
                manifest = manifest,
                isDark = isDark,
                onDismiss = { UpdateUiCoordinator.dismissUpdateDialog() }
            )
        }
        // Shows the result of an applied update.
        PostUpdateResultHost(isDark = isDark)

        // "What's new" dialog, not shown over the first-run mode choice or a pending update.
        var showWhatsNewDialog by androidx.compose.runtime.remember { mutableStateOf(false) }
        var whatsNewRelease by androidx.compose.runtime.remember { mutableStateOf<WhatsNewRelease?>(null) }
        // The first-run choice takes precedence, then a pending update, then the release lookup.
        // Because both are keys, clearing either reruns the effect, which may then show "what's
        // new".
        androidx.compose.runtime.LaunchedEffect(
            showUiModeFirstRun.value,
            pendingUpdate
        ) {
            if (showUiModeFirstRun.value) {
                showWhatsNewDialog = false
                whatsNewRelease = null
                return@LaunchedEffect
            }
            if (pendingUpdate != null) {
                showWhatsNewDialog = false
                whatsNewRelease = null
                return@LaunchedEffect
            }
            // The lookup runs on the IO dispatcher, and a null result means there is nothing to
            // show.
            val rel = withContext(Dispatchers.IO) { resolveWhatsNewOrNull() }
            if (rel == null) {
                showWhatsNewDialog = false
                whatsNewRelease = null
                return@LaunchedEffect
            }
            whatsNewRelease = rel
            showWhatsNewDialog = true
        }
        if (showWhatsNewDialog) {
            val r = whatsNewRelease
            if (r != null) {
                // Dismissing stores the release's versionKey through WhatsNewPrefs before the
                // local state is cleared.
                WhatsNewDialog(
                    release = r,
                    onDismiss = {
                        WhatsNewPrefs.markShown(r.versionKey)
                        showWhatsNewDialog = false
                        whatsNewRelease = null
                    }
                )
            }
        }
        // Re-run the device sync when demo mode, the device or the session count changes
        LaunchedEffect(trainingDemoActive.value, uiDevice.value, dataFlow.value?.sessions?.size) {
            // The sync receives the state holders rather than their values, so it reads current
            // values whenever it runs.
            ensureTrainingDemoPresentation(manager, dataFlow, trainingDemoActive, uiDevice)
        }
        // The alert is refreshed when the language, the device serial or the session count
        // changes. A null serial is also a key value, so going from a device to none reruns it.
        LaunchedEffect(
            key1 = appLanguage.value,
            key2 = uiDevice.value?.serialNumber,
            key3 = dataFlow.value?.sessions?.size
        ) {
            refreshHazardLatchAlert(manager, appLanguage)
        }
        // This is read from a JVM system property and compared ignoring case. If the property is
        // unset, the default "false" applies.
        val winLegacyDesktop = System.getProperty("eclerk.winLegacy", "false").equals("true", ignoreCase = true)

        // On legacy Windows desktops the first-run mode dialog is shown without the fade animation.
        if (showUiModeFirstRun.value && winLegacyDesktop) {
            // Both branches confirm the same way: they store the chosen mode and then clear the
            // flag that hides the dialog.
            UiModeFirstRunDialog(onConfirmed = { chosen: UiMode ->
                uiMode.value = chosen
                showUiModeFirstRun.value = false
            })
        } else {
            // AnimatedVisibility keeps the dialog composed through the 280 ms fade-out after the
            // flag turns false.
            AnimatedVisibility(
                visible = showUiModeFirstRun.value,
                enter = fadeIn(animationSpec = tween(durationMillis = 320)),
                exit = fadeOut(animationSpec = tween(durationMillis = 280))
            ) {
                UiModeFirstRunDialog(onConfirmed = { chosen: UiMode ->
                    uiMode.value = chosen
                    showUiModeFirstRun.value = false
                })
            }
        }
        // It is placed outside the layout branch, so it is active in both the simple and the pro
        // UI.
        UsbConnectAutoSaveEffect()

        // Only the simple tree gets showSimpleSettings and winLegacyDesktop. Only the pro tree
        // gets navigationState and canOpenRecordingWithoutDevice.
        if (useSimpleLayout) {
            ProvideSimpleOnboarding(controller = simpleOnboardingController) {
                SimpleUiRoot(
                    showWelcome = showWelcome,
                    simpleOnboarding = simpleOnboardingController,
                    showUiModeFirstRun = showUiModeFirstRun,
                    showSimpleSettings = showSimpleSettingsState,
                    mainScreensRetained = mainScreensRetained,
                    manager = manager,
                    appLanguage = appLanguage,
                    uiMode = uiMode,
                    isDark = isDark,
                    winLegacyDesktop = winLegacyDesktop
                )
            }

        } else {
            // The pro root runs inside its onboarding provider, so it is given the same
            // proOnboardingController that the provider holds.
            ProvideProOnboarding(controller = proOnboardingController) {
                ProUiRoot(
                    showWelcome = showWelcome,
                    proOnboarding = proOnboardingController,
                    navigationState = navigationState,
                    canOpenWithoutDevice = canOpenRecordingWithoutDevice,
                    mainScreensRetained = mainScreensRetained,
                    manager = manager,
                    appLanguage = appLanguage,
                    uiMode = uiMode,
                    isDark = isDark
                )
            }
        }
}
