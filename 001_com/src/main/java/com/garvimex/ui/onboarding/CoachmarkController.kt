package com.garvimex.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/**
 * Hoisted state for a coachmark tour. [T] is the consumer's target key.
 *
 * The host fills `targetBounds[T]` from its layout coordinates.
 *
 * Default steps come from the constructor. Per-tour steps may override them
 * via [start].
 *
 * Lifecycle:
 *  - Idle on construction (`isActive = false`).
 *  - [start] activates and resets to step 0; throws [IllegalArgumentException]
 *    if the steps used for the tour are empty.
 *  - [next] / [back] navigate; [next] past the last step auto-[dismiss]es.
 *  - [dismiss] ends the tour and calls the [onDismiss] callback.
 */
class CoachmarkController<T : Any>(
    private val defaultSteps: List<CoachmarkStep<T>> = emptyList(),
    private val onDismiss: (() -> Unit)? = null,
    /** Per-target placement hint; defaults to `Auto` for every target. */
    val placementForTarget: (T) -> CoachmarkPlacement = { CoachmarkPlacement.Auto },
) {
    var isActive: Boolean by mutableStateOf(false)

    var stepIndex: Int by mutableIntStateOf(0)

    /**
     * Resolved bounds per target. The host writes layout coords here.
     */
    val targetBounds: SnapshotStateMap<T, Rect> = mutableStateMapOf()

    /**
     * Live ladder for the current tour — set by the latest [start] call
     * (or the construction default). [steps] exposes it.
     */
    private var activeSteps: List<CoachmarkStep<T>> = defaultSteps

    val steps: List<CoachmarkStep<T>> get() = activeSteps
    // coerceIn clamps a stale or externally set index, so index 5 on a 3-step ladder shows step 2;
    // with an empty ladder the range 0..-1 is empty and coerceIn throws.
    val currentStep: CoachmarkStep<T> get() = activeSteps[stepIndex.coerceIn(activeSteps.indices)]

    /**
     * Begin (or restart) a tour. Activates the overlay and resets to step 0.
     *
     * If [steps] is non-null it **replaces** the construction-time ladder for
     * this tour. Pass `null`/omit to reuse the construction-time `defaultSteps`.
     *
     * @throws IllegalArgumentException when the chosen ladder ([steps], or
     *   `defaultSteps` if [steps] is null) has no entries — starting an
     *   empty tour is a caller-contract violation.
     */
    fun start(steps: List<CoachmarkStep<T>>? = null) {
        val ladder = steps ?: defaultSteps
        // The ladder is stored before the check, so a throwing start still leaves it as steps
        // while stepIndex and isActive keep their old values.
        activeSteps = ladder
        if (activeSteps.isEmpty()) {
            throw IllegalArgumentException("Coachmark tour must have at least one step")
        }
        stepIndex = 0
        isActive = true
    }

    // onDismiss runs on every call, even when the tour is already inactive.
    fun dismiss() {
        isActive = false
        onDismiss?.invoke()
    }

    fun next() {
        // Dismissal leaves stepIndex on the last step; the next start resets it.
        if (stepIndex < activeSteps.lastIndex) {
            stepIndex += 1
        } else {
            dismiss()
        }
    }

    fun back() {
        // Step 0 is a floor; back never wraps or dismisses.
        if (stepIndex > 0) stepIndex -= 1
    }
}
