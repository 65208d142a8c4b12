@file:JvmName("LegacyRecordingOnConnectPrefsKt")

package com.garvimex.common

import com.garvimex.hid.deviceops.LegacyManagerFacade
import com.garvimex.logging.AppLogger

/**
 * Applies the stored [LegacyRecordingOnConnectAction] to a pending legacy non-off decision.
 *
 * Returns `true` when this call has handled the pending decision; `false` when nothing is
 * pending or [LegacyRecordingOnConnectPrefs.action] is [LegacyRecordingOnConnectAction.Ask].
 */
internal fun applyLegacyRecordingOnConnectAutoAction(legacy: LegacyManagerFacade): Boolean {
    // With nothing pending, the stored action is not read or applied.
    if (legacy.pendingLegacyNonOffDecision.value == null) return false
    return when (LegacyRecordingOnConnectPrefs.action()) {
        LegacyRecordingOnConnectAction.Ask -> false
        LegacyRecordingOnConnectAction.ContinueRecording -> {
            legacy.dismissPendingLegacyNonOffDecision()
            true
        }
        LegacyRecordingOnConnectAction.SaveAndOff -> {
            // The flag is claimed before the save starts and cleared in its callback, so only one
            // save-and-off runs at a time; an overlapping call still returns true, as handled.
            if (!LegacyRecordingOnConnectPrefs.saveAndOffInFlight.compareAndSet(false, true)) {
                // A save-and-off is already in progress.
                return true
            }
            // Returns true at once; the pending decision is dismissed later, from this callback,
            // whether the save succeeds or fails.
            legacy.saveCurrentSessionSafelyAndSwitchOff { ok, err ->
                LegacyRecordingOnConnectPrefs.saveAndOffInFlight.set(false)
                if (ok) {
                    legacy.dismissPendingLegacyNonOffDecision()
                } else {
                    AppLogger.warn(
                        "LegacyRecordingOnConnect",
                        "auto save-and-off failed (${err ?: "unknown"}); keep recording to unblock",
                    )
                    // Drop the pending decision even on failure; the recording keeps running.
                    legacy.dismissPendingLegacyNonOffDecision()
                }
            }
            true
        }
    }
}

/** Same as [applyLegacyRecordingOnConnectAutoAction], called on the facade itself. */
@JvmName("applyLegacyRecordingOnConnectAutoActionOn")
internal fun LegacyManagerFacade.applyLegacyRecordingOnConnectAutoAction(): Boolean =
    applyLegacyRecordingOnConnectAutoAction(this)
