package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

/** Switching the active USB HID path. */
object UsbSwitchRunner {

    /**
     * Online monitoring owned by the current path is stopped before the switch.
     * Returns the result of [UsbSwitchEnvironment.setActiveHidPath].
     */
    suspend fun switchActive(env: UsbSwitchEnvironment, path: String): Boolean {
        val current = env.getActiveHidPath()
        if (current == path) return false
        if (current != null && env.isMonitoringLocked(current)) {
            AppLogger.info("USB", "switch $current -> $path: stop online monitoring first")
            env.stopOnlineMonitoring()
            env.clearOnlineHistory()
        }
        return env.setActiveHidPath(path)
    }
}
