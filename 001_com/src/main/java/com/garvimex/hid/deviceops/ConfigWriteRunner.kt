/*
 * Runs a full config write against the device currently selected in a ConfigWriteEnvironment. It
 * clears the previous error, checks that writing is permitted, builds the payload, sends it and
 * verifies it, and only then stores the edited config on the device. Every failure path returns
 * false and leaves a message through recordError.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.hidFileCtrlParamWireBytes
import com.garvimex.logging.AppLogger

object ConfigWriteRunner {
    fun checkWriteAllowed(env: ConfigWriteEnvironment): Boolean {
        env.clearError()
        if (env.hasLegacyProcessConflict()) {
            env.recordError(
                "Обнаружена запущенная старая программа (EClerk-Mix/Reset). Закройте её перед записью.",
            )
            return false
        }
        if (!env.isConfigWriteAllowed()) {
            env.recordError(I18n.deviceString(TrKey.OPS_CONFIG_WRITE_FORBIDDEN_PLATFORM))
            return false
        }
        return true
    }

    fun writeDeviceConfig(
        env: ConfigWriteEnvironment,
        device: Device? = env.currentDevice(),
        editConfig: ((DeviceConfig) -> Unit)? = null,
    ): Boolean {
        if (!this.checkWriteAllowed(env)) return false
        // The identity check rejects the write if the selected device changed after the caller
        // took its reference. It also rejects the default case where no device is selected.
        if (device == null || env.currentDevice() !== device) {
            env.recordError(I18n.deviceString(TrKey.CONFIG_TARGET_CHANGED))
            return false
        }
        return try {
            env.withDeviceTransaction(device) {
                val original = device.config
                val updated =
                        if (editConfig == null) {
                            original
                        } else {
                            // Edits go to a copy, so the device keeps its current config until the
                            // write has been verified.
                            original.copyForEditing().apply(editConfig)
                        }

                val wireParam = hidFileCtrlParamWireBytes(device.type, device.flags)
                val payload = updated.toWritablePayload(wireParam)

                env.writeConfigPayload(payload)
                if (!env.verifyAfterWrite(device, updated)) {
                    return@withDeviceTransaction false
                }
                if (updated !== original) {
                    device.updateConfig(updated)
                }
                true
            }
        } catch (error: Exception) {
            AppLogger.warn("Config", "Config write failed for SN ${device.serialNumber}", error)
            // The exception's message is stored when it has one; otherwise a generic translated
            // write error is stored.
            env.recordError(error.message ?: I18n.deviceString(TrKey.CONFIG_WRITE_ERROR))
            false
        }
    }
}
