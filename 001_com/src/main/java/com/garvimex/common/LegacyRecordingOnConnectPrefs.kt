package com.garvimex.common

import com.garvimex.hid.deviceops.LegacyManagerFacade
import com.garvimex.logging.AppLogger

/**
 * When the operator pre-picked an auto action, clear the pending legacy non-off decision without UI.
 * @return true if a pending decision was consumed and the card should not be shown.
 */
fun applyLegacyRecordingOnConnectAutoAction(legacy: LegacyManagerFacade): Boolean {
    // With no pending decision there is nothing to consume, so the caller shows nothing.
    if (legacy.pendingLegacyNonOffDecision.value == null) {
        return false
    }
    return when (LegacyRecordingOnConnectPrefs.action()) {
        LegacyRecordingOnConnectAction.Ask -> false
        LegacyRecordingOnConnectAction.ContinueRecording -> {
            legacy.dismissPendingLegacyNonOffDecision()
            true
        }
        LegacyRecordingOnConnectAction.SaveAndOff -> {
            // Only one save-and-off may run at a time; a repeat call during that run still returns
            // true, so the card stays hidden.
            if (!LegacyRecordingOnConnectPrefs.saveAndOffInFlight.compareAndSet(false, true)) {
                return true
            }
            legacy.saveCurrentSessionSafelyAndSwitchOff { ok, err ->
                LegacyRecordingOnConnectPrefs.saveAndOffInFlight.set(false)
                if (ok) {
                    legacy.dismissPendingLegacyNonOffDecision()
                } else {
                    // The decision is dismissed even on failure so the device is not left blocked
                    // waiting for an answer.
                    AppLogger.warn("LegacyRecordingOnConnect", "auto save-and-off failed (${err ?: "unknown"}); keep recording to unblock")
                    legacy.dismissPendingLegacyNonOffDecision()
                }
            }
            true
        }
    }
}
