/*
 * Switches the device off, pauses 650 ms, reports a read-sessions progress step, reloads the
 * session catalog and records an audit entry with the device name, then returns a Result.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.hid.LoadingProgress
import kotlinx.coroutines.delay

object SafeSessionSaveFlow {
    data class Result(
        val ok: Boolean,
        val failure: String? = null,
    )

    suspend fun run(env: SafeSessionSaveEnvironment): Result {
        env.clearPendingLegacyDecision()
        val switchedOff = env.ensureDeviceOff()
        /**
         * If the switch-off fails, a localized failure message is returned before any reload or
         * audit happens.
         */
        if (!switchedOff) {
            return Result(false, I18n.deviceString(TrKey.OPS_SAFE_SAVE_SWITCH_OFF_FAILED))
        }
        delay(650L)
        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAFE_SAVE_READ_SESSIONS)))
        /**
         * Exceptions from the reload are not caught here, so they reach the caller.
         */
        env.reloadCatalog()
        val deviceName = env.deviceName()
        AuditLogger.log(AuditAction.SESSION_LOAD, I18n.deviceString(TrKey.OPS_AUDIT_SAFE_SESSION_FMT, deviceName))
        return Result(true)
    }
}
