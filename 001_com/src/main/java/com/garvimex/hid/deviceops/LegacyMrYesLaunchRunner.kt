package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LegacyMrYesLaunchRunner {
    /**
     * Returns at once; [onFinished] gets the outcome and a message on Main. The legacy normalize
     * flag is held for the whole run, so the device restart is not handled as a new connection.
     */
    fun launch(
        scope: CoroutineScope,
        env: LegacyMrYesLaunchEnvironment,
        onFinished: ((Boolean, String) -> Unit)? = null,
    ) {
        val busy = env.getLegacyNormalizeInProgress()
        if (busy || env.getDevice() == null) {
            val msg = I18n.deviceString(if (busy) TrKey.OPS_OPERATION_BUSY else TrKey.OPS_DEVICE_NOT_CONNECTED_DETAIL)
            onFinished?.let { callback ->
                scope.launch(Dispatchers.Main) { callback(false, msg) }
            }
            return
        }
        env.setLegacyNormalizeInProgress(true)
        scope.launch(Dispatchers.Default) {
            var ok = false
            var message: String
            try {
                env.setLoading(true)
                env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_SAVE_DEVICE)))
                message = env.legacyMainFormSaveMrYes()
                ok = true
            } catch (e: Exception) {
                message = e.message?.takeIf { it.isNotBlank() } ?: e.toString()
                AppLogger.error("LegacyMrYes", "legacyMainFormSaveMrYes failed", e)
                AuditLogger.log(AuditAction.CONFIG_WRITE, I18n.deviceString(TrKey.OPS_AUDIT_MRYES_EXCEPTION_FMT, message))
            } finally {
                env.setLegacyNormalizeInProgress(false)
                env.setLoading(false)
            }
            if (ok) {
                // Read once more without the normalize flag, so the device is shown as it is now.
                runCatching { env.refreshDeviceInfoAfterSave() }
                    .onFailure { e -> AppLogger.warn("LegacyMrYes", "refresh after MR YES failed", e) }
            }
            onFinished?.let { callback ->
                withContext(Dispatchers.Main) { callback(ok, message) }
            }
        }
    }
}
