/*
 * Runs the pro onboarding tours by wrapping a generic CoachmarkController and adding tour-specific
 * state on top of it. startTour remembers the screen to return to, may enter the training demo,
 * loads the tour's steps and hands plain copies of them to the delegate. Navigation and position
 * come from the delegate, and stepMeta is indexed in parallel with its steps. When the delegate
 * dismisses, its onDismiss callback records the tour as completed, leaves the demo if this tour
 * entered it, and clears activeTour.
 */
package com.garvimex.ui.onboarding.pro

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

import com.garvimex.Screen
import com.garvimex.common.ProOnboardingPrefs
import com.garvimex.hid.DeviceManager
import com.garvimex.ui.onboarding.CoachmarkController
import com.garvimex.ui.onboarding.CoachmarkStep

class ProOnboardingController(
    private val getManager: () -> DeviceManager,
) {
    /**
     * The callback reads activeTour and demoEnteredForTour when it runs, not when it is built.
     * Overview has its own completion flag, while every other tour is marked by section. The demo
     * is exited only when startTour's ensureForTour call returned true, so a demo that was already
     * open before the tour stays open.
     */
    private val delegate = CoachmarkController<ProOnboardingTarget>(
        placementForTarget = ::proPlacementForTarget,
        onDismiss = {
            activeTour?.let { tour ->
                when (tour) {
                    ProTour.Overview -> ProOnboardingPrefs.markOverviewCompleted()
                    else -> ProOnboardingPrefs.markSectionCompleted(tour)
                }
            }
            if (demoEnteredForTour) {
                getManager().trainingDemo.exit()
                demoEnteredForTour = false
            }
            activeTour = null
        },
    )
    private var stepMeta: List<ProCoachmarkStep> = emptyList()
    private var returnToScreen: Screen? = null

    var activeTour: ProTour? by mutableStateOf(null)
        private set

    val isActive: Boolean get() = delegate.isActive
    val stepIndex: Int get() = delegate.stepIndex
    val targetBounds: SnapshotStateMap<ProOnboardingTarget, Rect> get() = delegate.targetBounds
    val steps: List<CoachmarkStep<ProOnboardingTarget>> get() = delegate.steps
    val currentStep: CoachmarkStep<ProOnboardingTarget> get() = delegate.currentStep
    /**
     * This stays aligned with the delegate's steps because startTour maps stepMeta one-to-one and
     * in order. getOrNull returns null when the index is out of range, for example while stepMeta
     * is still the initial empty list.
     */
    val currentProStep: ProCoachmarkStep? get() = stepMeta.getOrNull(stepIndex)

    private var demoEnteredForTour: Boolean = false

    internal val inner: CoachmarkController<ProOnboardingTarget> get() = delegate

    /** [returnTo] — где были при подсказках (для возврата после тура). */
    fun startTour(tour: ProTour, returnTo: Screen) {
        val manager = getManager()
        returnToScreen = returnTo
        // The result is stored before the tour starts, so that dismissal and maintainTourDemo
        // later act only on a demo this tour itself entered.
        demoEnteredForTour = manager.trainingDemo.ensureForTour()
        activeTour = tour
        stepMeta = ProOnboardingTours.stepsFor(tour)
        delegate.start(
            stepMeta.map { step ->
                CoachmarkStep(
                    target = step.target,
                    titleKey = step.titleKey,
                    bodyKey = step.bodyKey,
                )
            },
        )
    }

    /** Re-applies the training-demo presentation if this tour entered the demo. */
    internal fun maintainTourDemo() {
        if (demoEnteredForTour) {
            getManager().ensureTrainingDemoPresentation()
        }
    }

    /**
     * The return screen is handed out once: the first call returns it and clears it, and any later
     * call gets null until startTour runs again.
     */
    internal fun takeReturnScreen(): Screen? = returnToScreen.also { returnToScreen = null }

    fun dismiss() {
        delegate.dismiss()
    }

    fun next() {
        delegate.next()
    }

    fun back() {
        delegate.back()
    }
}
