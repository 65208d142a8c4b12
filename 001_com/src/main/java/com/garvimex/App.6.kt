/*
 * Builds the root Compose UI from a DeviceManager: it collects device, preference and onboarding
 * flows into state, then hands them down to AppRootContent. Local UI state (mode, settings
 * visibility, first-run prompt) is held here and changed only through the callbacks passed down.
 * The whole themed tree sits inside a key on the display-pressure epoch, so a change of units
 * rebuilds it. A side effect sends navigation to the Welcome screen when no device is present and
 * the current screen needs a loaded config.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garvimex.common.UiMode
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.AppTheme
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.onboarding.pro.ProOnboardingController
import com.garvimex.ui.simple.SimpleOnboardingController

@Composable
fun AppRoot(
	manager: DeviceManager,
) {
	// Declared outside the key block, so the chosen language survives the rebuild that an epoch
	// change triggers.
	var appLanguage by remember { mutableStateOf(manager.preferences.appLanguage) }

	// Смена единиц отображения пересоздаёт дерево экранов
	val displayUnitsEpoch by remember(manager) { manager.preferences.displayPressureEpoch }.collectAsState(0L)

	// When the epoch changes, every remember below is discarded: navigation state, both onboarding
	// controllers and uiMode are created anew, and uiMode is re-read from preferences.
	key(displayUnitsEpoch) {
		AppTheme {
			/** Навигация приложения */
			val navigationState = rememberNavigationState()

			/** MainScreensA: Карусель с несколькими экранами. */
			val mainScreensRetained = retainMainScreens()

			// Keyed on manager, so each controller is recreated only for a new manager or a new
			// epoch.
			val simpleOnboarding = remember(manager) { SimpleOnboardingController(manager) }
			val proOnboarding = remember(manager) { ProOnboardingController(manager) }

			var uiMode by remember { mutableStateOf(manager.preferences.uiMode) }
			var showSimpleSettings by remember { mutableStateOf(false) }
			var showUiModeFirstRun by remember { mutableStateOf(false) }

			val pendingDecision by manager.legacyOps.pendingDecision.collectAsState()
			val trainingDemoActive by simpleOnboarding.trainingDemoActive.collectAsState()
			val isDeviceLoading by manager.isDeviceLoading.collectAsState()
			val hazardLatchAlert by manager.hazardLatchOps.alert.collectAsState()
			val dataFlow by manager.ecl.dataFlow.collectAsState()
			// This tick only signals that recording preferences changed; its value is not used
			// except as a remember key.
			val legacyRecordingPrefsTick by remember { manager.preferences.legacyRecordingTick }.collectAsState(initial = 0)

			val useSimpleLayout = uiMode == UiMode.Simple
			// The preference check runs again only when the tick changes, not on every
			// recomposition.
			val showLegacyRecordingDialog = remember(legacyRecordingPrefsTick) {
				manager.preferences.shouldShowCommonLegacyRecordingDialog()
			}

			Scaffold { padding ->
				val isDark = LocalThemeIsDark.current.value
				val bgColor = DS.bg(isDark)
				val uiDevice by manager.ecl.uiDevice.collectAsState()

				// Приветственный экран нужен, пока нет устройства и не запущено демо
				val showWelcome = uiDevice == null && !trainingDemoActive
				// Computed during composition for AppRootContent; the effect below rechecks the
				// screen itself when it launches.
				val canOpenWithoutDevice = openWithoutLoadedEclConfig(navigationState.currentScreen)

				// Restarts whenever the welcome condition or the current screen changes, so
				// leaving for a screen that needs a loaded config while no device is present is
				// redirected to Welcome.
				LaunchedEffect(showWelcome, navigationState.currentScreen) {
					if (showWelcome && !openWithoutLoadedEclConfig(navigationState.currentScreen)) {
						navigationState.navigateTo(Screen.Welcome)
					}
				}

				BoxWithConstraints(
					modifier = Modifier
						.fillMaxSize()
						.padding(padding)
						.background(bgColor),
				) {
					// State is hoisted here: AppRootContent gets current values and changes them
					// only through the paired on…Change lambdas.
					AppRootContent(
						showLegacyRecordingDialog = showLegacyRecordingDialog,
						isDark = isDark,
						manager = manager,
						dataFlow = dataFlow,
						trainingDemoActive = trainingDemoActive,
						uiDevice = uiDevice,
						appLanguage = appLanguage,
						onAppLanguageChange = { appLanguage = it },
						useSimpleLayout = useSimpleLayout,
						simpleOnboarding = simpleOnboarding,
						proOnboarding = proOnboarding,
						navigationState = navigationState,
						pendingDecision = pendingDecision,
						isDeviceLoading = isDeviceLoading,
						hazardLatchAlert = hazardLatchAlert,
						showUiModeFirstRun = showUiModeFirstRun,
						onShowUiModeFirstRunChange = { showUiModeFirstRun = it },
						uiMode = uiMode,
						onUiModeChange = { uiMode = it },
						showSimpleSettings = showSimpleSettings,
						onShowSimpleSettingsChange = { showSimpleSettings = it },
						showWelcome = showWelcome,
						mainScreensRetained = mainScreensRetained,
						canOpenWithoutDevice = canOpenWithoutDevice,
					)
				}
			}
		}
	}
}
