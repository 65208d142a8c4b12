/*
 * Defines the simple-mode coachmark tour and connects it to Compose on top of the generic
 * onboarding package. The step list pairs each SimpleOnboardingTarget with translation keys for a
 * title and a body. Screens tag their composables through simpleOnboardingTarget.
 * ProvideSimpleOnboarding exposes the controller's inner coachmark controller, and the wrapper
 * itself, to everything below it. SimpleOnboardingOverlay draws the overlay from that same inner
 * field, so the provider and the overlay share the tour state only when both receive one
 * controller instance.
 */
package com.garvimex.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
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
 * Each of the eleven enum values appears exactly once, and the list order is the order handed to
 * the coachmark code. The trailing integer on most steps is passed unchanged to CoachmarkStep,
 * while the first two steps omit it.
 */
internal val simpleOnboardingSteps = listOf(
    CoachmarkStep(SimpleOnboardingTarget.TopBarDevice, TrKey.SIMPLE_ONB_TOPBAR_DEVICE_TITLE, TrKey.SIMPLE_ONB_TOPBAR_DEVICE_BODY),
    CoachmarkStep(SimpleOnboardingTarget.TopBarEcl, TrKey.SIMPLE_ONB_TOPBAR_ECL_TITLE, TrKey.SIMPLE_ONB_TOPBAR_ECL_BODY),
    CoachmarkStep(
        SimpleOnboardingTarget.DeviceCard,
        TrKey.SIMPLE_ONB_DEVICE_TITLE,
        TrKey.SIMPLE_ONB_DEVICE_BODY,
        0,
    ),
    CoachmarkStep(
        SimpleOnboardingTarget.TimeSync,
        TrKey.SIMPLE_ONB_TIME_TITLE,
        TrKey.SIMPLE_ONB_TIME_BODY,
        0,
    ),
    CoachmarkStep(
        SimpleOnboardingTarget.LiveReadings,
        TrKey.SIMPLE_ONB_LIVE_TITLE,
        TrKey.SIMPLE_ONB_LIVE_BODY,
        0,
    ),
    CoachmarkStep(
        SimpleOnboardingTarget.DownloadData,
        TrKey.SIMPLE_ONB_DATA_TITLE,
        TrKey.SIMPLE_ONB_DATA_BODY,
        1,
    ),
    CoachmarkStep(
        SimpleOnboardingTarget.Chart,
        TrKey.SIMPLE_ONB_CHART_TITLE,
        TrKey.SIMPLE_ONB_CHART_BODY,
        2,
    ),
    CoachmarkStep(
        SimpleOnboardingTarget.Report,
        TrKey.SIMPLE_ONB_REPORT_TITLE,
        TrKey.SIMPLE_ONB_REPORT_BODY,
        3,
    ),
    CoachmarkStep(
        SimpleOnboardingTarget.DeviceAdvancedConfig,
        TrKey.SIMPLE_ONB_ADVANCED_TITLE,
        TrKey.SIMPLE_ONB_ADVANCED_BODY,
        4,
    ),
    CoachmarkStep(
        SimpleOnboardingTarget.TopBarSettings,
        TrKey.SIMPLE_ONB_SETTINGS_TITLE,
        TrKey.SIMPLE_ONB_SETTINGS_BODY,
        0,
    ),
    CoachmarkStep(
        SimpleOnboardingTarget.SwitchToPro,
        TrKey.SIMPLE_ONB_PRO_TITLE,
        TrKey.SIMPLE_ONB_PRO_BODY,
        5,
    ),
)

/**
 * Defaults to null, so any code read outside ProvideSimpleOnboarding gets null and has to cope
 * with a missing controller.
 */
val LocalSimpleOnboarding: ProvidableCompositionLocal<SimpleOnboardingController?> =
    compositionLocalOf<SimpleOnboardingController?> { null }

/**
 * Pure delegation: the enum value is passed as the key to coachmarkTarget, which is the same type
 * as the target field of the steps above.
 */
fun Modifier.simpleOnboardingTarget(target: SimpleOnboardingTarget): Modifier =
    coachmarkTarget(target)

@Composable
fun ProvideSimpleOnboarding(
    controller: SimpleOnboardingController,
    content: @Composable () -> Unit,
) {
    // The generic provider wraps the local one, so the content sees both the inner coachmark
    // controller and the simple-mode wrapper.
    ProvideCoachmarkOnboarding(controller.inner) {
        CompositionLocalProvider(LocalSimpleOnboarding provides controller) {
            content()
        }
    }
}

@Composable
fun SimpleOnboardingOverlay(controller: SimpleOnboardingController) {
    val deps = LocalAppDependencies.current
    // The connection state is read at composition time, and only the resulting boolean drives the
    // predicate below.
    val deviceConnected = deps.manager.device != null
    val labels = rememberSimpleCoachmarkLabels()
    // Flags the ECL top bar step while a device is connected
    val showTarget = remember(deviceConnected) {
        { step: CoachmarkStep<SimpleOnboardingTarget> ->
            deviceConnected && step.target == SimpleOnboardingTarget.TopBarEcl
        }
    }
    // Because showTarget is keyed on deviceConnected, a change in connection state hands the
    // overlay a new predicate. For example, with a device connected, TopBarEcl gives true and
    // TopBarDevice gives false; with no device, every step gives false.
    CoachmarkOverlay(
        controller = controller.inner,
        labels = labels,
        showTarget = showTarget,
    )
}
