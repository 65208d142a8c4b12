package com.garvimex.hid.deviceops

/**
 * The two answers to the legacy "device is not OFF" decision.
 */
object LegacyNonOffDialogOps {

    /**
     * Keeps the sessions and the recording: the decision is dropped, the catalog is requested
     * and the steps skipped while the decision was pending (online auto-start) run now.
     */
    fun dismissKeepSessions(env: LegacyNonOffDialogEnvironment) {
        env.onApplyKeepAll()
        env.clearPendingDecision()
        env.getSessionsList()
        env.onReloadAfterSuccess()
    }

    /**
     * Deletes the sessions by normalizing the device like the legacy save. Ignored while a save or
     * normalization holds the lock, or when no decision is pending for a connected device.
     */
    fun acceptAndNormalize(env: LegacyNonOffDialogEnvironment) {
        if (env.isSaveFlowLocked()) return
        if (env.pending() == null || env.device() == null) return
        env.onApplyDeleteAll()
        env.clearPendingDecision()
        env.normalizeForSave()
    }
}
