/*
 * Turns a status change into at most one reaction, based only on whether it crosses into or out of
 * ON. Entering ON clears history and then tries an auto-start. Leaving ON stops monitoring if it
 * is enabled, or otherwise just recomputes the phase.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

/**
 * Reaction layer for device `status` transitions: recording non-ON → ON vs ON → non-ON.
 * Calls [OnlineAutoStartRunner] only when the device enters recording.
 */
object OnlineDeviceStatusReactionRunner {
    suspend fun onDeviceEnteredRecording(env: OnlineDeviceStatusReactionEnvironment) {
        // History is cleared before the start attempt, and the attempt's result is ignored.
        env.clearOnlineHistory()
        OnlineAutoStartRunner.tryStart(env.autoStartEnv)
    }

    suspend fun onDeviceLeftRecording(env: OnlineDeviceStatusReactionEnvironment) {
        if (!env.isMonitoringEnabled()) {
            env.recomputePhase()
            return
        }
        env.stopPassiveMonitoring()
    }

    suspend fun onStatusChanged(
        env: OnlineDeviceStatusReactionEnvironment,
        previous: DeviceStatus,
        current: DeviceStatus,
    ) {
        when {
            // Changes between two non-ON statuses, or from ON to ON, fall through and do nothing.
            previous != DeviceStatus.ON && current == DeviceStatus.ON ->
                onDeviceEnteredRecording(env)
            previous == DeviceStatus.ON && current != DeviceStatus.ON ->
                onDeviceLeftRecording(env)
            else -> {}
        }
    }
}
