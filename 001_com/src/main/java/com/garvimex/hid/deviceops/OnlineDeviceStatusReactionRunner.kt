/*
 * Reacts to device status transitions around ON. Entering ON clears the online history and then
 * tries auto-start. Leaving ON stops passive monitoring, or, when monitoring is disabled, only
 * recomputes the phase.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

/**
 * Behaviour when the instrument enters or leaves HID “recording” state.
 */
object OnlineDeviceStatusReactionRunner {

    suspend fun onDeviceEnteredRecording(env: OnlineDeviceStatusReactionEnvironment) {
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
        // An OFF-to-ON change returns early, so one transition never runs both branches; a pair
        // with the same status runs neither.
        if (previous != DeviceStatus.ON && current == DeviceStatus.ON) {
            onDeviceEnteredRecording(env)
            return
        }
        if (previous == DeviceStatus.ON && current != DeviceStatus.ON) {
            onDeviceLeftRecording(env)
        }
    }
}
