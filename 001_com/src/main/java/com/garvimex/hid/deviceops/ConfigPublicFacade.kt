/*
 * Exposes config writes and adjust operations over an environment fetched fresh from envProvider
 * on each call. Config writes share one busy flag that is claimed with compareAndSet and released
 * in finally, so a concurrent caller gets false or null at once instead of waiting.
 * writeEditedConfig runs on the IO dispatcher without cancellation. It checks that the target
 * device is still current. When the period changes, it also requires confirmation, a valid
 * schedule and a successful session clear before writing.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ConfigPublicFacade(
    private val configOps: ConfigWriteOps,
    private val envProvider: () -> ConfigPublicFacadeEnvironment,
) {
    /**
     * True while a config write holds the reservation; writeInProgress lets observers see it flip
     * around each write.
     */
    private val _writeInProgress = MutableStateFlow(false)

    val writeInProgress: StateFlow<Boolean> = _writeInProgress

    val lastConfigWriteError: String? get() = configOps.lastConfigWriteErrorValue

    internal fun setLastConfigWriteError(value: String?) {
        configOps.lastConfigWriteErrorValue = value
    }

    fun isConfigWriteAllowed(): Boolean = envProvider().let { env ->
        configOps.isConfigWriteAllowed(
            env.currentDevice(),
            env.platform(),
            env.trainingDemoActive(),
        )
    }

    fun writeConfig(): Boolean = withWriteReservation(busyResult = false) {
        ConfigWriteRunner.writeDeviceConfig(envProvider().configWriteEnv)
    }

    internal fun writeConfig(
        device: Device,
        edit: (DeviceConfig) -> Unit,
    ): Boolean = withWriteReservation(busyResult = false) {
        ConfigWriteRunner.writeDeviceConfig(envProvider().configWriteEnv, device, edit)
    }

    internal suspend fun writeEditedConfig(
        device: Device,
        periodSeconds: Int,
        clearSessionsConfirmed: Boolean,
        clearSessions: suspend (Device) -> Boolean,
        validateSchedule: () -> TrKey? = { null },
        edit: (DeviceConfig) -> Unit,
    ): DeviceConfig? {
        // A busy caller gets null with no recorded error, the same return value as a failed write.
        if (!_writeInProgress.compareAndSet(expect = false, update = true)) return null
        try {
            // NonCancellable keeps a cancelled caller from stopping the sequence midway after
            // sessions were cleared.
            return withContext(Dispatchers.IO + NonCancellable) {
                val env = envProvider().configWriteEnv
                env.clearError()
                // Identity comparison, not equality: a different Device object aborts even if it
                // describes the same hardware.
                if (env.currentDevice() !== device) {
                    env.recordError(I18n.deviceString(TrKey.CONFIG_TARGET_CHANGED))
                    return@withContext null
                }
                // For example, a device at 60 s asked for 30 s takes the confirm, validate and
                // clear path; an unchanged period goes straight to the write.
                val intervalChanged = periodSeconds != device.config.periodSeconds
                if (intervalChanged) {
                    if (!clearSessionsConfirmed) {
                        env.recordError(I18n.deviceString(TrKey.CONFIG_INTERVAL_CHANGED_TITLE))
                        return@withContext null
                    }
                    if (!ConfigWriteRunner.checkWriteAllowed(env)) return@withContext null
                    validateSchedule()?.let { key ->
                        env.recordError(I18n.deviceString(key))
                        return@withContext null
                    }
                    if (!clearSessions(device)) {
                        env.recordError(I18n.deviceString(TrKey.CONFIG_CLEAR_SESSIONS_FAILED))
                        return@withContext null
                    }
                }
                // After clearing, the current device is re-read and kept only if serial and type
                // match; otherwise null is passed on as the target.
                val freshTarget = if (intervalChanged) {
                    env.currentDevice()?.takeIf {
                        it.serialNumber == device.serialNumber && it.type == device.type
                    }
                } else {
                    device
                }
                // The schedule is validated again inside the edit; error() throws
                // IllegalStateException with the translated message, aborting before the config is
                // changed.
                val ok = ConfigWriteRunner.writeDeviceConfig(env, freshTarget) { config ->
                    validateSchedule()?.let { key ->
                        error(I18n.deviceString(key))
                    }
                    config.periodSeconds = periodSeconds
                    edit(config)
                }
                // Yields the target's config only when the write reported success.
                freshTarget?.takeIf { ok }?.config
            }
        } finally {
            _writeInProgress.value = false
        }
    }

    /**
     * Busy callers get busyResult immediately; finally releases the flag even when action throws.
     */
    private inline fun <T> withWriteReservation(busyResult: T, action: () -> T): T {
        if (!_writeInProgress.compareAndSet(expect = false, update = true)) return busyResult
        return try {
            action()
        } finally {
            _writeInProgress.value = false
        }
    }

    /**
     * Adjust operations delegate directly and do not take the write reservation.
     */
    fun refreshAdjustFromDevice(): Boolean =
        AdjustRefreshOps.refreshFromDevice(envProvider().adjustRefreshEnv)

    fun writeAdjust(payload: ByteArray): Boolean =
        AdjustWriteOps.writeAdjust(envProvider().adjustWriteEnv, payload)
}
