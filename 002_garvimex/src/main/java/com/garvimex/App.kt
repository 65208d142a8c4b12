/*
 * Builds the app's root Compose layout: a full-size Box whose first child is a Row holding the
 * navigation sidebar and a column with the top bar, auto-save effect, banners and the screen area.
 * Overlays come after that Row in the same Box. The screen area shows the welcome screen only when
 * showWelcome is true and canOpenWithoutDevice is false; otherwise it picks a screen from
 * navigationState.currentScreen. Settings changes write to the caller's MutableState holders and
 * to persisted preferences. Two helpers read the current value out of a State holder.
 */
package com.garvimex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
import com.garvimex.connect.ConnectAutoSaveBanner
import com.garvimex.connect.UsbConnectAutoSaveEffect
import com.garvimex.device.Device
import com.garvimex.device.masswrite.MassConfigWriteBanner
import com.garvimex.device.ui.MassConfigWriteSheetHost
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.ActionToastHost
import com.garvimex.theme.Spacing
import com.garvimex.ui.navigation.AppNavigation
import com.garvimex.ui.onboarding.pro.ProOnboardingController
import com.garvimex.ui.onboarding.pro.ProOnboardingOverlay
import com.garvimex.ui.settings.SettingsScreen
import com.garvimex.update.UpdateFlowBanner

// Root layout: navigation sidebar, top bar, banners, the current screen and the overlays on top.
@Composable
private fun appRootContent(
    navigationState: NavigationState,
    proOnboarding: ProOnboardingController,
    isDark: Boolean,
    showWelcome: Boolean,
    manager: DeviceManager,
    canOpenWithoutDevice: Boolean,
    mainScreensRetained: MainScreensRetained,
    appLanguage: MutableState<AppLanguage>,
    uiMode: MutableState<UiMode>,
) {
    // The outer Box exists so that children declared after the Row are drawn on top of it, because
    // later Box children draw above earlier ones.
    Box(Modifier.fillMaxSize()) {
    Row(Modifier.fillMaxSize()) {
        AppNavigation(navigationState = navigationState)
        Column(Modifier.fillMaxSize()) {
            AppTopBar()
            UsbConnectAutoSaveEffect()
            MassConfigWriteBanner(Modifier.padding(horizontal = Spacing.md))
            ConnectAutoSaveBanner(Modifier.padding(horizontal = Spacing.md))
            // weight(1f) gives this area whatever height is left after the top bar and banners, so
            // a shown banner shrinks the screen area instead of covering it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(
                        start = Spacing.md,
                        end = Spacing.md,
                        top = Spacing.sm,
                        bottom = Spacing.md,
                    )
            ) {
            when {
                // For example, with showWelcome true and canOpenWithoutDevice true, this branch is
                // skipped and the current screen is shown directly.
                showWelcome && !canOpenWithoutDevice -> {
                    // Стартовый экран с кнопкой открытия ECL-файла.
                    WelcomeScreen(
                        isDark = isDark,
                        onOpenEcl = {
                            pickOpenEclFileAsync { file -> manager.onconfpresspaht(file) }
                        },
                    )
                }
                else -> {
                    // Data and Chart get state objects owned by mainScreensRetained rather than
                    // made inside the screen. Settings callbacks set the shared state first, so
                    // the UI recomposes with the new language or mode, then persist it.
                    when (navigationState.currentScreen) {
                        is Screen.Device -> DeviceParameterTableScreen()
                        is Screen.Online -> OnlineScreen()
                        is Screen.Data -> DataScreen(retainedState = mainScreensRetained.data)
                        is Screen.Chart -> ChartsScreen(retainedState = mainScreensRetained.chart)
                        is Screen.Report -> ReportScreen()
                        is Screen.Calibration -> CalibrationScreenLegacy()
                        is Screen.Audit -> AuditScreen()
                        is Screen.OurDevices -> OurDevicesScreen()
                        is Screen.Instruction -> InstructionScreen()
                        is Screen.Settings -> SettingsScreen(
                            onLanguageChange = { lang ->
                                appLanguage.value = lang
                                com.garvimex.common.persistAppLanguage(lang)
                            },
                            onUiModeChange = { mode ->
                                uiMode.value = mode
                                com.garvimex.common.persistUiMode(mode)
                            },
                        )
                    }
                }
            }
            }
        }
    }
    // These overlays sit above all content. Only UpdateFlowBanner is aligned, to the bottom-end
    // corner with padding.
    ProOnboardingOverlay(controller = proOnboarding, navigationState = navigationState)
    MassConfigWriteSheetHost(isDark = isDark)
    UpdateFlowBanner(
        isDark = isDark,
        modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.md),
    )
    ActionToastHost(isDark = isDark)

    }
}

/**
 * Reading value subscribes whatever snapshot observer is active at the call, such as a
 * composition, to later changes of uiDevice.
 */
private fun appRootDevice(uiDevice: State<Device>): Device = uiDevice.value

/**
 * Reading value here, as above, makes a calling composition recompose when trainingDemoActive
 * changes.
 */
private fun appRootTrainingDemoActive(trainingDemoActive: State<Boolean>): Boolean = trainingDemoActive.value
