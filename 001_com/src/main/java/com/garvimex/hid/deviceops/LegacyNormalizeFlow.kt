package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress
import kotlinx.coroutines.delay

/**
 * Device normalization, as when saving in the old program: turn off, clear the catalog and
 * memory, write the configuration and time, restart the device.
 */
object LegacyNormalizeFlow {

    suspend fun run(env: LegacyNormalizeEnvironment) {
        // Without a current device nothing is sent.
        val device = env.device() ?: return
        env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_DEVICE)))
        if (env.getStatus() != DeviceStatus.OFF) {
            env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_SWITCH_OFF)))
            env.setOff()
            // The status is read again after 500 ms rather than assumed to be OFF.
            delay(500)
            env.updateDeviceStatus(device, env.getStatus())
        }
        env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_CLEAR_MFT)))
        env.clearMft()
        env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_ERASE_DATA)))
        env.eraseFlash()
        // The host copies of the erased sessions go as well.
        env.clearJournals()
        env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_WRITE_CONFIG)))
        // A failed write stops the flow before the time is set and the device restarted.
        check(env.writeConfig()) {
            env.lastConfigWriteError() ?: I18n.deviceString(TrKey.OPS_INIT_CONFIG_WRITE_FAILED)
        }
        env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_SYNC_TIME)))
        env.setDeviceTimeBlocking()
        env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_DEVICE_RESET)))
        env.resetDeviceHidBlocking()
        AuditLogger.log(AuditAction.SETTINGS_CHANGE, I18n.deviceString(TrKey.OPS_AUDIT_LEGACY_NORMALIZE_FMT, device.name))
    }
}
