package com.garvimex.ui.onboarding.pro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvimex.LocalAppDependencies
import com.garvimex.NavigationState
import com.garvimex.ui.onboarding.CoachmarkOverlay
import com.garvimex.ui.onboarding.ProvideCoachmarkOnboarding
import com.garvimex.ui.onboarding.rememberProCoachmarkLabels
import kotlinx.coroutines.delay

@Composable
fun ProvideProOnboarding(
    controller: ProOnboardingController,
    content: @Composable () -> Unit
) {
    // Общий тур ведёт внутренний CoachmarkController; PRO-контроллер дополнительно кладётся в LocalProOnboarding.
    ProvideCoachmarkOnboarding(controller.inner) {
        CompositionLocalProvider(LocalProOnboarding provides controller) {
            content()
        }
    }
}

/**
 * Держит экран текущего шага тура впереди и по окончании тура возвращает на исходный экран.
 */
@Composable
fun ProOnboardingOrchestrator(
    controller: ProOnboardingController,
    navigationState: NavigationState
) {
    // Keyed on both values, so every step change restarts this effect and cancels a pending delay
    // from the previous step.
    LaunchedEffect(controller.isActive, controller.stepIndex) {
        if (!controller.isActive) return@LaunchedEffect
        // Runs before reading the current step, on every step while the tour is active.
        controller.maintainTourDemo()
        val step = controller.currentProStep ?: return@LaunchedEffect
        step.navigateTo?.let { navigationState.currentScreen = it }
        // The Settings tour waits 520 ms per step and the others 360 ms.
        val settleScroll = if (controller.activeTour == ProTour.Settings) 520L else 360L
        delay(settleScroll)
    }

    var wasActive by remember { mutableStateOf(false) }
    LaunchedEffect(controller.isActive) {
        // Restores the return screen only on an active-to-inactive change; because wasActive
        // starts false, a tour that is inactive at first composition never navigates back.
        if (wasActive && !controller.isActive) {
            controller.takeReturnScreen()?.let { back ->
                navigationState.currentScreen = back
            }
        }
        // Updated after the check so the comparison above sees the previous value.
        wasActive = controller.isActive
    }
}

/**
 * PRO-обёртка вокруг shared [CoachmarkOverlay]: запускает [ProOnboardingOrchestrator]
 * и пропускает шаги, чьих целей нет на экране.
 */
@Composable
fun ProOnboardingOverlay(
    controller: ProOnboardingController,
    navigationState: NavigationState
) {
    val offlineFromEcl by LocalAppDependencies.current.manager.ecl.isOfflineFromEclFile
        .collectAsState()
    val training by LocalAppDependencies.current.manager.trainingDemoIsActive.collectAsState()
    val usbHidPaths by LocalAppDependencies.current.manager.ecl.usbHidPaths.collectAsState()
    val labels = rememberProCoachmarkLabels()

    ProOnboardingOrchestrator(controller, navigationState)

    // Маска пропуска шагов, чьих целей нет на этом пути, остаётся в PRO;
    // остальное делает shared [CoachmarkOverlay].
    CoachmarkOverlay(
        controller = controller.inner,
        labels = labels
    ) { step ->
        when {
            // Баннер тренировки не нарисован — демо не активно.
            step.target == ProOnboardingTarget.TrainingDemoBanner && !training -> true
            // Переключатель приборов не нарисован — подключено не больше одного прибора.
            step.target == ProOnboardingTarget.TopBarUsbSwitcher &&
                usbHidPaths.size <= 1 -> true
            else -> {
                // Данные из ECL-файла вне тренировки: онлайн-цели не показываются.
                val onlineFormsHidden = offlineFromEcl && !training
                // Returning true skips the step; online targets are skipped only while ECL file
                // data is shown outside training.
                onlineFormsHidden && (
                    step.target == ProOnboardingTarget.SidebarOnline ||
                        step.target == ProOnboardingTarget.OnlineControls ||
                        step.target == ProOnboardingTarget.OnlineLiveTiles ||
                        step.target == ProOnboardingTarget.OnlineTable
                    )
            }
        }
    }
}
