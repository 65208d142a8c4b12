/*
 * Wraps a generic CoachmarkController for the Pro tours, adding per-step metadata, completion
 * persistence and a training demo tied to the tour. startTour stores the return screen, lets the
 * device manager's training demo enter for the tour, loads the tour's steps and starts the
 * delegate. The delegate's onFinished records the tour as completed, exits the demo only if this
 * tour entered it, and clears activeTour.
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
    var activeTour by mutableStateOf<ProTour?>(null)
        private set

    private var stepMeta: List<ProCoachmarkStep> = emptyList()
    private var returnToScreen: Screen? = null
    /**
     * Set from ensureForTour's result; only when true does finishing exit the demo or
     * maintainTourDemo keep its presentation.
     */
    private var demoEnteredForTour = false

    private val delegate = CoachmarkController<ProOnboardingTarget>(
        onFinished = {
            activeTour?.let { tour ->
                when (tour) {
                    // Overview has its own completion flag; every other tour is recorded per
                    // section.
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
        onStepChanged = { },
    )

    val isActive: Boolean get() = delegate.isActive
    val stepIndex: Int get() = delegate.stepIndex
    val targetBounds: SnapshotStateMap<ProOnboardingTarget, Rect> get() = delegate.targetBounds
    val steps: List<CoachmarkStep<ProOnboardingTarget>> get() = delegate.steps
    val currentStep: CoachmarkStep<ProOnboardingTarget> get() = delegate.currentStep
    /**
     * Index-aligned with the delegate's steps; null when stepIndex falls outside stepMeta.
     */
    val currentProStep: ProCoachmarkStep? get() = stepMeta.getOrNull(stepIndex)

    internal val inner: CoachmarkController<ProOnboardingTarget> get() = delegate

    /** [returnTo] — где были при подсказках (для возврата после тура). */
    fun startTour(tour: ProTour, returnTo: Screen) {
        val manager = getManager()
        returnToScreen = returnTo
        demoEnteredForTour = manager.trainingDemo.ensureForTour()
        // activeTour and stepMeta are set before delegate.start so onFinished and currentProStep
        // see this tour.
        activeTour = tour
        stepMeta = ProOnboardingTours.stepsFor(tour)
        delegate.start(
            stepMeta.map { CoachmarkStep(it.target, it.titleKey, it.bodyKey) },
        )
    }

    /** Во время тура поддерживает представление учебного демо, если тур его включил. */
    internal fun maintainTourDemo() {
        if (demoEnteredForTour) {
            getManager().ensureTrainingDemoPresentation()
        }
    }

    /**
     * Hands the stored screen out once; later calls return null until startTour runs again.
     */
    internal fun takeReturnScreen(): Screen? =
        returnToScreen.also { returnToScreen = null }

    fun dismiss() = delegate.dismiss()
    fun next() = delegate.next()
    fun back() = delegate.back()
}
