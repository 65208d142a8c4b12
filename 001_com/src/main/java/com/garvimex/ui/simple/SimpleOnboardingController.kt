/*
 * Wraps a generic CoachmarkController for the simple-screen targets and supplies it with the step
 * list, a completion callback and a tooltip placement for each target. Every public property and
 * action passes straight through to that delegate. The internal inner property lets the
 * composables in SimpleOnboarding hand this same instance to the generic coachmark layer.
 */
package com.garvimex.ui.simple

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import com.garvimex.common.SimpleOnboardingPrefs
import com.garvimex.ui.onboarding.CoachmarkController
import com.garvimex.ui.onboarding.CoachmarkPlacement
import com.garvimex.ui.onboarding.CoachmarkStep

/**
 * Simple-screen onboarding, backed by a shared [CoachmarkController].
 * Finishing or skipping the tour marks it as completed in [SimpleOnboardingPrefs].
 */
class SimpleOnboardingController {
    /**
     * Completion is recorded only through onDismiss; this wrapper never writes to
     * SimpleOnboardingPrefs itself.
     */
    private val delegate = CoachmarkController<SimpleOnboardingTarget>(
        defaultSteps = simpleOnboardingSteps,
        onDismiss = { SimpleOnboardingPrefs.markCompleted() },
        placementForTarget = { target ->
            when (target) {
                // The top-bar ECL and settings targets prefer the left side, and the top-bar
                // device button prefers below. Every other target uses automatic placement.
                SimpleOnboardingTarget.TopBarEcl,
                SimpleOnboardingTarget.TopBarSettings -> CoachmarkPlacement.PreferLeft
                SimpleOnboardingTarget.TopBarDevice -> CoachmarkPlacement.PreferBelow
                else -> CoachmarkPlacement.Auto
            }
        },
    )

    /**
     * These getters read the delegate on each access, so callers see its current values rather
     * than a copy taken at construction.
     */
    val isActive: Boolean get() = delegate.isActive
    val stepIndex: Int get() = delegate.stepIndex
    val targetBounds: SnapshotStateMap<SimpleOnboardingTarget, Rect> get() = delegate.targetBounds

    val steps: List<CoachmarkStep<SimpleOnboardingTarget>> get() = delegate.steps
    val currentStep: CoachmarkStep<SimpleOnboardingTarget> get() = delegate.currentStep

    /**
     * Each action forwards unchanged, and the delegate defines how it behaves.
     */
    fun start() = delegate.start()
    fun dismiss() = delegate.dismiss()
    fun next() = delegate.next()
    fun back() = delegate.back()

    internal val inner: CoachmarkController<SimpleOnboardingTarget> get() = delegate
}
