package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.Device
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger

/**
 * Writes the hazard thresholds held in the device config to the device.
 */
object HazardConfigWriteFlow {

    /** Writes the config only; the sessions on the device stay. */
    suspend fun writeLatchOnly(env: HazardConfigWriteEnvironment): Boolean =
        write(env) { _ -> }

    /**
     * Switches the device off and clears its session catalog first, so the new thresholds start
     * with an empty archive.
     */
    suspend fun writeWithSessionClear(env: HazardConfigWriteEnvironment): Boolean =
        write(env) { device ->
            env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_HAZARD_CLEAR_SESSIONS_ON_DEVICE)))
            env.ensureDeviceOffForDataCatalogWrite()
            env.clearMftLikeLegacy()
            env.clearHostMeasurementCaches()
            // The catalog is read back, so the list shows what the device now holds.
            env.setSessionCatalog(env.readSessionInfos(device))
            AuditLogger.log(
                AuditAction.SETTINGS_CHANGE,
                I18n.deviceString(TrKey.OPS_AUDIT_HAZARD_CATALOG_CLEARED_FMT, device.name),
            )
        }

    private suspend fun write(
        env: HazardConfigWriteEnvironment,
        beforeWrite: suspend (Device) -> Unit,
    ): Boolean {
        // Without a device or with config writes not allowed nothing is sent.
        val device = env.getDevice() ?: return false
        if (!env.isConfigWriteAllowed()) return false
        return try {
            env.setLastConfigWriteError(null)
            beforeWrite(device)
            env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_HAZARD_WRITE_THRESHOLDS)))
            val ok = env.writeConfig()
            // The alert follows the latch flags just written.
            if (ok) env.refreshHazardLatchAlert()
            ok
        } catch (e: Exception) {
            AppLogger.error("Hazard", "writeHazardConfig failed", e)
            env.setLastConfigWriteError(e.message ?: e.javaClass.simpleName)
            false
        }
    }
}
