/*
 * Gives callers one entry point for the legacy device flows. Timer and streak queries pass
 * straight to the shared LegacyDeviceOps. Dialog, normalize, safe-save and MrYes actions go to
 * their ops objects or launch runners, with an environment fetched from envProvider on each call.
 * Launch variants run in the facade's scope and report through optional callbacks, while the
 * suspend variants return the flow's result to the caller.
 */
package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Delegates legacy normalize + safe-save flows behind a narrow API. */
class LegacyManagerFacade(
    private val scope: CoroutineScope,
    private val legacyOps: LegacyDeviceOps,
private val envProvider: () -> LegacyManagerFacadeEnvironment,
) {
    /**
     * The same flow instance as in LegacyDeviceOps, so any change to its pendingDecision shows up
     * here.
     */
    val pendingLegacyNonOffDecision: StateFlow<LegacyDeviceOps.LegacyNonOffDecision?> =
        legacyOps.pendingLegacyNonOffDecision

    fun dismissPendingLegacyNonOffDecision() {
        LegacyNonOffDialogOps.dismissKeepSessions(envProvider().legacyNonOffDialogEnv)
    }

    fun acceptPendingLegacyNonOffDecisionAndNormalize() {
        LegacyNonOffDialogOps.acceptAndNormalize(envProvider().legacyNonOffDialogEnv)
    }

    fun saveCurrentSessionSafelyAndSwitchOff(onFinished: ((Boolean, String?) -> Unit)? = null) {
        SafeSessionSaveLaunchRunner.launch(scope, envProvider().safeSessionSaveLaunchEnv, onFinished)
    }

    /**
     * The facade's default window is 45 000 ms. suppressLegacyAutoNormalize below keeps the 40 000
     * ms default of LegacyDeviceOps.
     */
    fun extendOptionalHidReadsQuiet(durationMs: Long = 45_000L) {
        legacyOps.extendOptionalHidReadsQuiet(durationMs)
    }

    fun optionalHidReadsQuietActive(): Boolean =
        legacyOps.optionalHidReadsQuietActive()

    fun suppressLegacyAutoNormalize(durationMs: Long = 40_000L) {
        legacyOps.suppressLegacyAutoNormalize(durationMs)
    }

    fun legacyAutoNormalizeSuppressed(): Boolean =
        legacyOps.legacyAutoNormalizeSuppressed()

    fun resetTimeGetFailureStreak() {
        legacyOps.resetTimeGetFailureStreak()
    }

    fun markTimeGetFailureAndNeedSelfHeal(force: Boolean): Boolean =
        legacyOps.markTimeGetFailureAndNeedSelfHeal(force)

    suspend fun normalizeDeviceLegacySaveFlowBlocking() {
        envProvider().let { env ->
            LegacyNormalizeFlow.run(env.legacyNormalizeEnv)
        }
    }

    fun legacyNormalizeDeviceLikeSave(onFinished: ((Boolean) -> Unit)? = null) {
        LegacyNormalizeLaunchRunner.launch(scope, envProvider().legacyNormalizeLaunchEnv, onFinished)
    }

    fun legacyMainFormSaveMrYes(onFinished: ((Boolean, String) -> Unit)? = null) {
        LegacyMrYesLaunchRunner.launch(scope, envProvider().legacyMrYesLaunchEnv, onFinished)
    }

    /**
     * Suspends until LegacyMrYesFlow finishes and returns its String result. The launch variant
     * above delivers that result through its callback instead.
     */
    suspend fun legacyMainFormSaveMrYesFlowBlocking(): String =
        envProvider().let { env ->
            LegacyMrYesFlow.run(env.legacyMrYesEnv)
        }

    /**
     * Returns true while legacyOps.normalizeInProgress is set, telling the caller to postpone the
     * full info read after a USB attach.
     */
    fun shouldDeferGetFullInfoAfterUsbAttach(): Boolean =
        legacyOps.normalizeInProgress
}
