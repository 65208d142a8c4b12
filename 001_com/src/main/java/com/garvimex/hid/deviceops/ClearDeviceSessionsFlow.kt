/*
 * Erases a device's sessions. It checks the status, switches the device off if needed, clears MFT
 * then flash, refreshes the data and writes an audit entry. Device steps run inside
 * withDeviceTransaction. Any exception yields false, and the loading state is cleared either way.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

object ClearDeviceSessionsFlow {

    suspend fun run(env: ClearDeviceSessionsEnvironment, dev: Device? = env.currentDevice()): Boolean {
        // Stops when the device is null or is no longer the current one by identity.
        if (dev == null || env.currentDevice() !== dev) return false
        var success = false
        try {
            env.setLoading(true)
            env.onProgress(LoadingProgress(isLoading = true, message = I18n.deviceString(TrKey.OPS_ERASE_CHECK_STATUS)))

            // Shared by both paths so MFT is always cleared before flash.
            fun runErase() {
                env.onProgress(
                    LoadingProgress(isLoading = true, message = I18n.deviceString(TrKey.OPS_ERASE_CLEAR_MFT)),
                )
                env.clearMft()
                env.onProgress(LoadingProgress(isLoading = true, message = I18n.deviceString(TrKey.OPS_ERASE_ERASE_DATA)))
                env.eraseFlash()
            }

            // Уже OFF — статус не трогаем, только MFT + flash.
            // Иначе — переводим в OFF, ждём и проверяем снова.
            var needsStop = false
            // needsStop carries the status decision out of the transaction.
            env.withDeviceTransaction(dev) {
                needsStop = env.readStatus() != DeviceStatus.OFF
                if (needsStop) {
                    env.onProgress(
                        LoadingProgress(isLoading = true, message = I18n.deviceString(TrKey.OPS_ERASE_SWITCH_OFF)),
                    )
                    env.setStatusOff()
                } else {
                    runErase()
                }
            }
            if (needsStop) {
                // The wait runs outside any transaction, before the status is re-read.
                delay(500)

                env.withDeviceTransaction(dev) {
                    val finalStatus = env.readStatus()
                    // error() throws, so erasing never runs on a device that is still not OFF.
                    if (finalStatus != DeviceStatus.OFF) error("Device did not switch off: $finalStatus")
                    runErase()
                }
            }

            env.onProgress(
                LoadingProgress(isLoading = true, message = I18n.deviceString(TrKey.OPS_ERASE_REFRESH_DATA)),
            )
            env.refreshAfterErase(dev)

            AuditLogger.log(AuditAction.SETTINGS_CHANGE, I18n.deviceString(TrKey.OPS_AUDIT_ERASE_FMT, dev.name))
            success = true
        } catch (e: Exception) {
            AppLogger.warn("Sessions", "clearDeviceSessions error", e)
        } finally {
            env.clearLoadingState()
        }
        return success
    }
}
