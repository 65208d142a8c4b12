/*
 * Shows a loading state with a progress message, runs SafeSessionSaveFlow on the environment's
 * save settings, and keeps its ok flag and failure text. Loading is cleared whatever happens, and
 * the outcome then goes to the callback on the main dispatcher.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the safe session save with the loading indicator shown, then reports
 * the outcome to [onFinished] on the main dispatcher.
 */
suspend fun safeSessionSaveRunJob(
    env: SafeSessionSaveLaunchEnvironment,
    onFinished: ((Boolean, String?) -> Unit)?,
) {
    var ok = false
    var failure: String? = null
    try {
        env.setLoading(true)
        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAFE_SAVE_SWITCH_OFF_PROGRESS)))
        val result = com.garvimex.hid.deviceops.SafeSessionSaveFlow.run(env.saveEnv)
        ok = result.ok
        failure = result.failure
    } catch (e: Exception) {
        // A missing or blank message falls back to the exception's toString, so the failure text
        // is not left blank.
        failure = e.message?.takeIf { it.isNotBlank() } ?: e.toString()
        AppLogger.error("Session", "saveCurrentSessionSafelyAndSwitchOff failed", e)
    } finally {
        env.clearLoading()
    }
    // Exceptions are caught above, so this report is still made after a failure, with ok left
    // false.
    withContext(Dispatchers.Main) {
        safeSessionSaveReportResult(onFinished, ok, failure)
    }
}
