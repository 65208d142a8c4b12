/*
 * Reacts to USB connect, switch and disconnect events by calling host callbacks in a fixed order.
 * Connect and switch run the same sequence: they clear offline, session, legacy-choice and
 * chart-threshold state, schedule a device time read unless normalization is running, and then
 * start the online status watch. Disconnect resets host state unless a training demo or
 * normalization is active.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

object DeviceConnectOps {
    fun onUsbConnect(env: DeviceConnectEnvironment) {
        AppLogger.info("Device", "didConnectDevice")
        env.clearOfflineState()
        env.clearSessionHostState()
        env.resetLegacyUserChoice()
        env.clearChartViolationThresholds()
        // The forced time read is skipped while normalization is in progress, but the status watch
        // still starts.
        if (!env.isNormalizeInProgress()) {
            env.scheduleForcedDeviceTimeRead()
        }
        env.startOnlineStatusWatch()
    }

    fun onUsbSwitch(env: DeviceConnectEnvironment) {
        AppLogger.info("Device", "activeHidSwitched: prepare host for new active path")
        env.clearOfflineState()
        env.clearSessionHostState()
        env.resetLegacyUserChoice()
        env.clearChartViolationThresholds()
        if (!env.isNormalizeInProgress()) {
            env.scheduleForcedDeviceTimeRead()
        }
        env.startOnlineStatusWatch()
    }

    fun onUsbDisconnect(env: DeviceDisconnectEnvironment) {
        AppLogger.info("Device", "didDisconnectDevice")
        if (env.deferUsbDisconnectForTraining()) {
            AppLogger.debug("Device", "didDisconnectDevice: skip resetHostState (training demo)")
            return
        }
        if (env.isNormalizeInProgress()) {
            AppLogger.debug(
                "Device",
                "didDisconnectDevice: skip resetDevice during legacy mrYes/normalize (USB bounce)",
            )
            return
        }
        env.resetHostState()
    }

    fun resetHostState(env: DeviceResetEnvironment) {
        // Monitoring and the watch jobs are stopped before the history, streams and session state
        // are cleared.
        env.stopOnlineMonitoring()
        env.cancelOnlineLifecycleJob()
        env.cancelDeviceStatusWatch()
        env.clearStopOnDeviceOff()
        env.clearOnlineHistory()
        env.clearDeviceAndTelemetryStreams()
        env.clearSessionState()
        env.legacyResetOnDeviceDisconnect()
        env.clearHazardChartViolations()
    }
}
