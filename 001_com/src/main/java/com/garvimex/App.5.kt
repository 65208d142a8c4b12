/*
 * Builds the main desktop layout in Compose. A full-size Box holds a Row made of the navigation
 * sidebar and a column. The column stacks the top bar, two banners and a content area. The
 * overlays that follow the Row in the Box draw over it. The content area shows the welcome screen
 * or switches on navigationState.currentScreen. The Settings callbacks write back into the shared
 * appLanguage and uiMode states.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.common.UiMode
import com.garvimex.connect.ConnectAutoSaveBanner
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

// Main application content: the navigation sidebar, the screen that is currently selected,
// and the overlays drawn on top of it.
@Composable
internal fun ProUiRoot(
    proOnboarding: ProOnboardingController,
    navigationState: NavigationState,
    isDark: Boolean,
    showWelcome: Boolean,
    canOpenWithoutDevice: Boolean,
    manager: DeviceManager,
    mainScreensRetained: MainScreensRetained,
    appLanguage: MutableState<AppLanguage>,
    uiMode: MutableState<UiMode>,
) {
    // Box draws its children in order, so everything placed after the Row is stacked above the
    // sidebar and screens.
    Box(modifier = Modifier.fillMaxSize()) {
    Row(Modifier.fillMaxSize()) {
        AppNavigation(navigationState)

        // AppNavigation is measured first inside the Row, so this column only gets the width the
        // sidebar leaves.
        Column(Modifier.fillMaxSize()) {
        AppTopBar()

            // The banners use the same horizontal Spacing.md inset as the content box below, so
            // their edges line up.
            MassConfigWriteBanner(modifier = Modifier.padding(horizontal = Spacing.md))
            ConnectAutoSaveBanner(modifier = Modifier.padding(horizontal = Spacing.md))

            // weight(1f) gives this box all the column height left after the top bar and both
            // banners.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(start = Spacing.md, top = Spacing.sm, end = Spacing.md, bottom = Spacing.md),
            ) {
                // The welcome screen appears only when both conditions hold; with showWelcome=true
                // and canOpenWithoutDevice=true the navigation screens show straight away.
                if (showWelcome && !canOpenWithoutDevice) {
                    // Keyed on manager, so the same callback instance is reused across
                    // recompositions until a different DeviceManager is passed in.
                    val openEcl: () -> Unit =
                        remember(manager) {
                            {
                                // A null result from the picker is dropped; only a non-null file
                                // reaches loadEclConfig.
                                pickOpenEclFileAsync { file ->
                                    if (file != null) {
                                        manager.ecl.loadEclConfig(file)
                                    }
                                }
                            }
                        }
                    WelcomeScreen(isDark = isDark, onOpenFile = openEcl)
                } else {
                    // Device, Online and most other screens get no arguments; Data and Chart
                    // receive their objects from mainScreensRetained.
                    when (navigationState.currentScreen) {
                        is Screen.Device -> DeviceParameterTableScreen()
                        is Screen.Online -> OnlineScreen()
                        is Screen.Data -> DataScreen(mainScreensRetained.data)
                        is Screen.Chart -> ChartsScreen(mainScreensRetained.chart)
                        is Screen.Report -> ReportScreen()
                        is Screen.Calibration -> CalibrationScreenLegacy()
                        is Screen.Audit -> AuditScreen()
                        is Screen.OurDevices -> OurDevicesScreen()
                        is Screen.Instruction -> InstructionScreen()
                        is Screen.Settings -> {
                            // Sets the in-memory state first so the UI recomposes, then stores the
                            // choice through UiLanguagePrefs.
                            val onLanguageChange =
                                remember(appLanguage) {
                                    { lang: AppLanguage ->
                                        appLanguage.value = lang
                                        UiLanguagePrefs.setLanguage(lang)
                                    }
                                }
                            // Remembered without keys, so the lambda keeps the uiMode captured at
                            // first composition and passes it to setUiMode.
                            val onUiModeChange = remember { { mode: UiMode -> setUiMode(uiMode, mode) } }
                            SettingsScreen(
                                onLanguageChange = onLanguageChange,
                                onUiModeChange = onUiModeChange,
                            )
                        }
                    }
                }
            }
        }
    }
        // Onboarding overlay and the mass-write sheet come after the Row, so they cover the
        // screens; later children here sit above earlier ones.
        ProOnboardingOverlay(controller = proOnboarding, navigationState = navigationState)
        MassConfigWriteSheetHost(isDark = isDark)

        // Баннер процесса обновления в правом нижнем углу экрана
        UpdateFlowBanner(
            isDark = isDark,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(Spacing.md),
        )

        // Хост action-toast'ов поверх контента
        ActionToastHost(isDark = isDark)
    }
}
