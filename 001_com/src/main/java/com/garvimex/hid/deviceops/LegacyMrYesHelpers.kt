package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.DeviceStatus
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

/**
 * Log of device error reset steps and waiting for the device after its restart.
 */
object LegacyMrYesHelpers {

    /** Pause after the restart before the first status request: the USB link drops and returns. */
    private const val POST_RESET_PAUSE_MS = 3_000L
    private const val PROBE_ATTEMPTS = 10
    private const val PROBE_RETRY_MS = 1_000L

    fun log(message: String) {
        AppLogger.info("LegacyMrYes", message)
    }

    /**
     * Waits until the restarted device answers GET_STATUS with a known status and returns it. When
     * every attempt fails, [recovery] runs once and the status is requested one last time; if that
     * fails too, the status last known for the device is returned.
     */
    suspend fun awaitStableConnectionPostReset(
        phase: String,
        probe: () -> DeviceStatus,
        recovery: () -> Unit,
        getDeviceStatus: () -> DeviceStatus?,
    ): DeviceStatus? {
        log("$phase: ${I18n.deviceString(TrKey.OPS_LOG_PAUSE_AFTER_RESET_USB)}")
        delay(POST_RESET_PAUSE_MS)
        repeat(PROBE_ATTEMPTS) {
            probeOrNull(phase, probe)?.let { return it }
            delay(PROBE_RETRY_MS)
        }
        log("$phase: ${I18n.deviceString(TrKey.OPS_AFTER_RESET_DEVICE_LOST)}")
        runCatching { recovery() }
            .onFailure { e -> log("$phase: ${I18n.deviceString(TrKey.OPS_LOG_EXCEPTION_LABEL)}: $e") }
        delay(POST_RESET_PAUSE_MS)
        return probeOrNull(phase, probe) ?: getDeviceStatus()
    }

    /** A failed request or an UNKNOWN status gives null. */
    private fun probeOrNull(phase: String, probe: () -> DeviceStatus): DeviceStatus? {
        log("$phase: ${I18n.deviceString(TrKey.OPS_LOG_GET_STATUS_AFTER_RESET)}")
        val status = runCatching { probe() }
            .onFailure { e -> log("$phase: ${I18n.deviceString(TrKey.OPS_LOG_ERROR_LABEL)}: $e") }
            .getOrNull()
            ?.takeIf { it != DeviceStatus.UNKNOWN }
            ?: return null
        log("$phase: ${I18n.deviceString(TrKey.OPS_LOG_STATUS_AFTER_RESET_FMT, status)}")
        return status
    }
}
