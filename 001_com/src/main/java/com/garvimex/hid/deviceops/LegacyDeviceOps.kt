/*
 * Holds legacy device state guarded by a private lock: two quiet-window deadlines, a TIME_GET
 * failure streak with a self-heal cooldown, and the pending non-off decision published as a
 * StateFlow. Windows are stored as absolute wall-clock deadlines that only move later, so
 * overlapping requests keep the longest one. Callers check the windows with the matching query
 * methods, which compare the current time against the stored deadline.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LegacyDeviceOps {

    /**
     * Holds the status and name for a pending decision. Because this is a data class, setting an
     * equal value does not emit again on the StateFlow.
     */
    data class LegacyNonOffDecision(val status: DeviceStatus, val deviceName: String)

    private val lock = Any()

    private val _pendingLegacyNonOffDecision = MutableStateFlow<LegacyNonOffDecision?>(null)
    val pendingLegacyNonOffDecision: StateFlow<LegacyNonOffDecision?> = _pendingLegacyNonOffDecision

    var normalizeInProgress: Boolean = false
    var userChoseKeepSessions: Boolean = false

    /**
     * Wall-clock deadlines in milliseconds. The value 0 means no window is active, because any
     * current time already exceeds it.
     */
    private var optionalHidReadsQuietUntilMs: Long = 0L
    private var suppressLegacyAutoNormalizeUntilMs: Long = 0L

    private var timeGetFailureStreak: Int = 0
    private var lastTimeGetSelfHealAttemptMs: Long = 0L

    /**
     * Clears the pending decision, which also empties the public flow, and the keep-sessions
     * choice. Quiet windows and the failure streak are left as they are.
     */
    fun resetOnDeviceDisconnect() {
        pendingDecision = null
        userChoseKeepSessions = false
    }

    /**
     * This only extends the window. With a deadline at now+60 000, a call for 10 000 ms computes
     * now+10 000 and leaves the deadline unchanged.
     */
    fun extendOptionalHidReadsQuiet(durationMs: Long) {
        synchronized(lock) {
            val until = System.currentTimeMillis() + durationMs
            if (until > optionalHidReadsQuietUntilMs) {
                optionalHidReadsQuietUntilMs = until
            }
        }
    }

    fun optionalHidReadsQuietActive(): Boolean =
        synchronized(lock) {
            System.currentTimeMillis() < optionalHidReadsQuietUntilMs
        }

    fun suppressLegacyAutoNormalize(durationMs: Long = 40_000L) {
        synchronized(lock) {
            val until = System.currentTimeMillis() + durationMs
            if (until > suppressLegacyAutoNormalizeUntilMs) {
                suppressLegacyAutoNormalizeUntilMs = until
            }
        }
    }

    fun legacyAutoNormalizeSuppressed(): Boolean =
        synchronized(lock) {
            System.currentTimeMillis() < suppressLegacyAutoNormalizeUntilMs
        }

    fun resetTimeGetFailureStreak() {
        synchronized(lock) {
            timeGetFailureStreak = 0
        }
    }

    /**
     * Register one failed TIME_GET attempt and decide whether the caller should
     * attempt a self-heal (forced or after repeated failures, with a cooldown).
     */
    fun markTimeGetFailureAndNeedSelfHeal(force: Boolean): Boolean =
        synchronized(lock) {
            // Worked example without force: failures 1 to 3 return false. The 4th returns true if
            // more than 8 000 ms have passed since the last attempt, and records now. The streak
            // is not reset here, so a 5th failure within 8 s returns false, and the next one after
            // the cooldown returns true.
            timeGetFailureStreak += 1
            val now = System.currentTimeMillis()
            val cooldownPassed = now - lastTimeGetSelfHealAttemptMs > 8_000L
            // Without force, escalate only after repeated failures.
            val needByStreak = timeGetFailureStreak >= 4
            val need = (force || needByStreak) && cooldownPassed
            if (need) lastTimeGetSelfHealAttemptMs = now
            need
        }

    /**
     * Backed by the StateFlow itself, so writes made from this module reach collectors of
     * pendingLegacyNonOffDecision.
     */
    internal var pendingDecision: LegacyNonOffDecision?
        get() = _pendingLegacyNonOffDecision.value
        set(value) {
            _pendingLegacyNonOffDecision.value = value
        }
}
