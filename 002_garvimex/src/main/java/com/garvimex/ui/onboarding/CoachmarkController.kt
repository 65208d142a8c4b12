/*
 * Tracks a coachmark tour as Compose state, so composition reading isActive, stepIndex or
 * targetBounds recomposes when they change. start() chooses the steps and resets to step 0, next()
 * and back() move through them, and dismiss() clears isActive and calls onDismiss.
 */
package com.garvimex.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Coachmark tour state.
 *
 * Holds visibility, current step index, and measured target bounds ([targetBounds]).
 */
class CoachmarkController<T : Any>(
    private val defaultSteps: List<CoachmarkStep<T>> = emptyList(),
    private val onDismiss: (() -> Unit)? = null,
    /** Optional per-target placement preference. */
    val placementForTarget: (T) -> CoachmarkPlacement = { CoachmarkPlacement.Auto },
) {
    var isActive by mutableStateOf(false)

    var stepIndex by mutableIntStateOf(0)

    /** Measured bounds of each target. */
    val targetBounds = mutableStateMapOf<T, Rect>()

    private var activeSteps: List<CoachmarkStep<T>> = defaultSteps

    val steps: List<CoachmarkStep<T>>
        get() = activeSteps

    val currentStep: CoachmarkStep<T>
        get() = activeSteps[stepIndex.coerceIn(activeSteps.indices)]

    fun start(steps: List<CoachmarkStep<T>>? = null) {
        // Passing null reuses the constructor's defaultSteps, so a restarted tour shows them
        // again.
        activeSteps = steps ?: defaultSteps
        require(activeSteps.isNotEmpty()) { "Coachmark tour must have at least one step" }
        stepIndex = 0
        isActive = true
    }

    fun dismiss() {
        isActive = false
        onDismiss?.invoke()
    }

    // On the last step this ends the tour through dismiss(), so onDismiss also fires on finishing.
    fun next() {
        if (stepIndex < activeSteps.lastIndex) {
            stepIndex++
        } else {
            dismiss()
        }
    }

    // At step 0 this does nothing, so the index never goes negative.
    fun back() {
        if (stepIndex > 0) {
            stepIndex--
        }
    }

}
