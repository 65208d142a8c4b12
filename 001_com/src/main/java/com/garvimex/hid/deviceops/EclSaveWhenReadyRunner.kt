/*
 * Saves an ECL file only once every session is cached, loading the missing sessions first, and
 * turns the outcome into a localized message. Any exception becomes a failed result, and the
 * loading state is cleared on every exit path.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.logging.AppLogger
import java.io.File

object EclSaveWhenReadyRunner {
    data class Result(val ok: Boolean, val message: String)

    suspend fun saveWhenReady(env: EclSaveWhenReadyEnvironment, file: File): Result {
        return try {
            if (!env.isFullCache()) {
                env.loadAllSessions()
            }
            // Checks again after loading, since the load may still leave the cache incomplete; in
            // that case nothing is written.
            if (!env.isFullCache()) {
                Result(false, I18n.deviceString(TrKey.OPS_ECL_LOAD_ALL_SESSIONS_FAILED))
            } else {
                val ok = env.saveEcl(file)
                val msg = if (ok) {
                    I18n.deviceString(TrKey.OPS_SAVED_FILE_FMT, file.name)
                } else {
                    I18n.deviceString(TrKey.OPS_FILE_WRITE_ERROR)
                }
                Result(ok, msg)
            }
        } catch (e: Exception) {
            AppLogger.error("EclConfig", "saveEclConfigWhenReady failed", e)
            Result(false, e.message ?: I18n.deviceString(TrKey.OPS_GENERIC_ERROR))
        } finally {
            env.clearLoadingState()
        }
    }
}
