package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringStartResult

/**
 * Auto-starts passive online monitoring while the current device is recording ([DeviceStatus.ON]).
 * Training demo, mass config write and a pending legacy decision block the start.
 */
object OnlineAutoStartRunner {
    suspend fun tryStart(env: OnlineAutoStartEnvironment): Boolean {
        // The gates are checked before the enabled flag, so a blocked start returns false even
        // while monitoring already runs.
        if (env.isTrainingDemoActive()) return false
        if (env.isMassConfigWriteActive()) return false
        if (env.hasPendingLegacyNonOffDecision()) return false
        if (env.isMonitoringEnabled()) return true
        // A missing device counts as not recording.
        if (env.currentDevice()?.status != DeviceStatus.ON) return false
        return when (env.startOnlineMonitoring()) {
            OnlineMonitoringStartResult.Success -> true
            OnlineMonitoringStartResult.CouldNotEnableOn,
            OnlineMonitoringStartResult.ConflictingOwner,
            -> false
        }
    }
}
