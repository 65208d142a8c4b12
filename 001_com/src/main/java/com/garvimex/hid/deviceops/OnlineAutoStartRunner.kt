/*
 * Auto-starts online monitoring and reports whether it is running afterwards. It returns false
 * while a blocking activity is active and true if monitoring is already enabled. Otherwise it
 * starts monitoring only for a device whose status is ON.
 */
package com.garvimex.hid.deviceops

import androidx.compose.runtime.internal.StabilityInferred
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringStartResult

@StabilityInferred(parameters = 1)
object OnlineAutoStartRunner {

    suspend fun tryStart(env: OnlineAutoStartEnvironment): Boolean {
        // The blockers are checked before the enabled check, so an active blocker returns false
        // even while monitoring is on.
        if (env.isTrainingDemoActive()) return false
        if (env.isMassConfigWriteActive()) return false
        if (env.hasPendingLegacyNonOffDecision()) return false
        if (env.isMonitoringEnabled()) return true
        // A missing device also counts as not ON.
        if (env.currentDevice()?.status != DeviceStatus.ON) return false

        return when (env.startOnlineMonitoring()) {
            OnlineMonitoringStartResult.Success -> true
            OnlineMonitoringStartResult.CouldNotEnableOn,
            OnlineMonitoringStartResult.ConflictingOwner -> false
        }
    }
}
