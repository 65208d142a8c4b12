/*
 * Defines the simple screen's coachmark tour and connects it to the shared onboarding layer. The
 * step list feeds SimpleOnboardingController. ProvideSimpleOnboarding exposes that controller to
 * the generic coachmark layer and through LocalSimpleOnboarding. Screens tag their elements with
 * simpleOnboardingTarget, and SimpleOnboardingOverlay draws the tour with a skip rule that depends
 * on whether a device is present.
 */
package com.garvimex.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garvimex.LocalAppDependencies
import com.garvimex.TrKey
import com.garvimex.ui.onboarding.CoachmarkOverlay
import com.garvimex.ui.onboarding.CoachmarkStep
import com.garvimex.ui.onboarding.ProvideCoachmarkOnboarding
import com.garvimex.ui.onboarding.coachmarkTarget
import com.garvimex.ui.onboarding.rememberSimpleCoachmarkLabels

/**
 * List order is tour order: eleven steps, from the top-bar device button to the switch-to-pro
 * step. Nine steps pass a trailing number positionally as CoachmarkStep's fourth parameter, while
 * the first two leave it at its default.
 */
internal val simpleOnboardingSteps: List<CoachmarkStep<SimpleOnboardingTarget>> = listOf(
    CoachmarkStep(
        target = SimpleOnboardingTarget.TopBarDevice,
        titleKey = TrKey.SIMPLE_ONB_TOPBAR_DEVICE_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_TOPBAR_DEVICE_BODY,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.TopBarEcl,
        titleKey = TrKey.SIMPLE_ONB_TOPBAR_ECL_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_TOPBAR_ECL_BODY,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.DeviceCard,
        titleKey = TrKey.SIMPLE_ONB_DEVICE_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_DEVICE_BODY,
        0,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.TimeSync,
        titleKey = TrKey.SIMPLE_ONB_TIME_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_TIME_BODY,
        0,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.LiveReadings,
        titleKey = TrKey.SIMPLE_ONB_LIVE_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_LIVE_BODY,
        0,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.DownloadData,
        titleKey = TrKey.SIMPLE_ONB_DATA_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_DATA_BODY,
        1,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.Chart,
        titleKey = TrKey.SIMPLE_ONB_CHART_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_CHART_BODY,
        2,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.Report,
        titleKey = TrKey.SIMPLE_ONB_REPORT_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_REPORT_BODY,
        3,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.DeviceAdvancedConfig,
        titleKey = TrKey.SIMPLE_ONB_ADVANCED_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_ADVANCED_BODY,
        4,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.TopBarSettings,
        titleKey = TrKey.SIMPLE_ONB_SETTINGS_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_SETTINGS_BODY,
        0,
    ),
    CoachmarkStep(
        target = SimpleOnboardingTarget.SwitchToPro,
        titleKey = TrKey.SIMPLE_ONB_PRO_TITLE,
        bodyKey = TrKey.SIMPLE_ONB_PRO_BODY,
        5,
    ),
)

/**
 * The default is null, so composables outside ProvideSimpleOnboarding get no controller and must
 * handle its absence.
 */
val LocalSimpleOnboarding = compositionLocalOf<SimpleOnboardingController?> { null }

/**
 * Only forwards this target to the generic coachmarkTarget and adds no behaviour of its own.
 */
fun Modifier.simpleOnboardingTarget(target: SimpleOnboardingTarget): Modifier =
    coachmarkTarget(target)

@Composable
fun ProvideSimpleOnboarding(controller: SimpleOnboardingController, content: @Composable () -> Unit) {
    // The generic layer gets the same inner CoachmarkController that SimpleOnboardingOverlay
    // drives, so targets tagged inside content and the overlay share one instance.
    ProvideCoachmarkOnboarding(controller = controller.inner) {
        CompositionLocalProvider(LocalSimpleOnboarding provides controller) {
            content()
        }
    }
}

@Composable
fun SimpleOnboardingOverlay(controller: SimpleOnboardingController) {
    val deps = LocalAppDependencies.current
    // Any non-null device makes this true.
    val deviceConnected = deps.manager.device != null
    val labels = rememberSimpleCoachmarkLabels()
    // Skips the top-bar ECL step while a device is connected.
    val skipStep = remember(deviceConnected) {
        { step: CoachmarkStep<SimpleOnboardingTarget> ->
            deviceConnected && step.target == SimpleOnboardingTarget.TopBarEcl
        }
    }
    // The skip rule is remembered with deviceConnected as its key, so it is rebuilt only when that
    // flag flips. For example, connecting a device makes the tour pass over TopBarEcl.
    CoachmarkOverlay(
        controller = controller.inner,
        labels = labels,
        skipStep = skipStep,
    )
}
