package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Device error reset, like saving the old program's main form with the answer "Yes":
 * turn off, clear the session catalog, reset the battery-dead flag, write the configuration and
 * time, restart the device, wait for it, re-read and turn off.
 */
object LegacyMrYesFlow {

    /** Optional HID reads and the auto-normalize prompt stay quiet while the device restarts. */
    private const val QUIET_WINDOW_MS = 60_000L

    /**
     * Returns the completion text. Any failed step throws, with the detail as the message.
     */
    suspend fun run(env: LegacyMrYesEnvironment): String {
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_MRYES_STARTED))
        val device = env.currentDevice()
            ?: error(I18n.deviceString(TrKey.OPS_DEVICE_NOT_CONNECTED_DETAIL))
        check(env.isConfigWriteAllowed()) {
            env.getLastConfigWriteError() ?: I18n.deviceString(TrKey.OPS_CONFIG_WRITE_FORBIDDEN_PLATFORM)
        }
        progress(env, TrKey.OPS_SAVE_DEVICE)
        env.extendOptionalHidReadsQuiet(QUIET_WINDOW_MS)
        env.suppressLegacyAutoNormalize(QUIET_WINDOW_MS)

        progress(env, TrKey.OPS_SAVE_CHECK_STATUS)
        val statusBefore = env.readDeviceStatus()
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_MRYES_STATUS_BEFORE_FMT, statusBefore))
        if (statusBefore != DeviceStatus.OFF) {
            progress(env, TrKey.OPS_SAVE_SWITCH_OFF)
            LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_SET_STATUS_OFF_DELAY))
            env.sendLegacyOffReport()
            delay(500)
        }

        progress(env, TrKey.OPS_SAVE_CLEAR_MFT)
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_CLEAR_MFT_LEGACY))
        env.clearMftLikeLegacy()
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_READ_SESSIONS_AFTER_MFT))
        val sessions = env.readSessionInfos(device)
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_SESSIONS_IN_CATALOG_FMT, sessions.size))
        env.setSessionCatalog(sessions)
        env.clearSessionDataCaches()

        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_BAT_DEATH_RESET))
        // Instant.EPOCH goes to the device as 0, the "not discharged" value.
        device.config.timeBatteryDeath = Instant.EPOCH
        progress(env, TrKey.OPS_SAVE_WRITE_CONFIG)
        env.setLastConfigWriteError(null)
        if (!env.writeConfigSuspend()) {
            LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_WRITE_CONFIG_FALSE))
            error(env.getLastConfigWriteError() ?: I18n.deviceString(TrKey.OPS_SAVE_CONFIG_WRITE_FAILED_DETAIL))
        }
        LegacyMrYesHelpers.log(
            I18n.deviceString(TrKey.OPS_LOG_LAST_CONFIG_SAVE_FMT, env.getLastConfigWriteError() ?: "OK"),
        )
        AuditLogger.log(AuditAction.CONFIG_WRITE, I18n.deviceString(TrKey.OPS_AUDIT_MRYES_CONFIG_WRITE_FMT, device.name))

        progress(env, TrKey.OPS_SAVE_SYNC_TIME)
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_TIME_SET_PC))
        env.setDeviceTimeBlocking()
        progress(env, TrKey.OPS_SAVE_DEVICE_RESET)
        env.resetDeviceHidBlocking()

        progress(env, TrKey.OPS_SAVE_WAIT_AFTER_RESET)
        env.awaitStableConnectionPostReset("MR YES")
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_POST_MRYES_FULL_INFO))
        env.getFullInfoSuspend()
        LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_LOAD_CATALOG_ONLY))
        env.reloadSessionsAfterResetImpl()

        progress(env, TrKey.OPS_SAVE_SWITCH_OFF_FINAL)
        env.sendOffReportAfterReload()
        val done = I18n.deviceString(TrKey.OPS_LOG_MRYES_SUCCESS)
        LegacyMrYesHelpers.log(done)
        return done
    }

    private fun progress(env: LegacyMrYesEnvironment, key: TrKey) {
        env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(key)))
    }
}
