/*
 * Moves the device to the target status through the environment and returns whether that
 * succeeded.
 */
package com.garvimex.hid.deviceops

import androidx.compose.runtime.internal.StabilityInferred
import com.garvimex.device.DeviceStatus

@StabilityInferred(parameters = 1)
object OnlineDeviceStatusChangeOps {

    suspend fun apply(env: OnlineDeviceStatusChangeEnvironment, target: DeviceStatus): Boolean {
        val ok = when (target) {
            DeviceStatus.ON -> env.ensureOn()
            DeviceStatus.OFF -> env.ensureOff()
            DeviceStatus.WAIT -> env.ensureWait()
            else -> false
        }

        // Online state is synced only after a successful OFF or WAIT, not after ON.
        if (ok && (target == DeviceStatus.OFF || target == DeviceStatus.WAIT)) {
            env.syncOnlineAfterRecordingStopped()
        }

        return ok
    }
}
