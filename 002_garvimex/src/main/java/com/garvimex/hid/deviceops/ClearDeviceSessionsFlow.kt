/*
 * Erases a device's sessions through ClearDeviceSessionsEnvironment callbacks and posts a progress
 * message at each stage. The device must report OFF before anything is cleared. After that, the
 * MFT, flash and host caches are wiped, device info is reloaded and the erase is audited.
 * Exceptions yield false.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

/** Full “erase device sessions” flow. */
object ClearDeviceSessionsFlow {

    suspend fun run(env: ClearDeviceSessionsEnvironment): Boolean {
        // Without a current device this returns false before the try, so loading is never set and
        // the finally block never runs.
        val dev = env.currentDevice() ?: return false
        return try {
            env.setLoading(true)
            env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_ERASE_CHECK_STATUS)))

            val status = env.readStatus()
            if (status != DeviceStatus.OFF) {
                env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_ERASE_SWITCH_OFF)))
                env.setStatusOff()
                // Gives the device 500 ms to apply OFF before status is re-read; a non-OFF reading
                // aborts without erasing.
                delay(500)

                val after = env.readStatus()
                if (after != DeviceStatus.OFF) {
                    AppLogger.warn("Sessions", "clearDeviceSessions: прибор не выключился ($after), стирание отменено")
                    return false
                }
            }

            env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_ERASE_CLEAR_MFT)))
            env.clearMft()

            env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_ERASE_ERASE_DATA)))
            env.eraseFlash()

            env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_ERASE_REFRESH_DATA)))
            env.clearHostCaches()
            env.refreshFullInfo()

            AuditLogger.log(AuditAction.SETTINGS_CHANGE, I18n.deviceString(TrKey.OPS_AUDIT_ERASE_FMT, dev.name))
            true
        } catch (e: Exception) {
            AppLogger.warn("Sessions", "clearDeviceSessions error", e)
            false
        } finally {
            // Runs on success, abort and exception alike, including the early return false above.
            env.clearLoadingState()
        }
    }
}
