package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringPhase

/**
 * Online monitoring phase and the UI flags derived from it.
 */
object OnlinePhaseOps {

    /** Monitoring is on and owned by the active HID path. */
    fun isMonitoringActiveForActiveDevice(env: OnlinePhaseEnvironment): Boolean {
        if (!env.monitoringActive()) return false
        val owner = env.ownerHidPath() ?: return false
        return owner == env.activeHidPath()
    }

    private fun computePhase(env: OnlinePhaseEnvironment): OnlineMonitoringPhase = when {
        env.monitoringActive() -> OnlineMonitoringPhase.Active
        // Paused in the UI while the device is on: the session on the device stays open.
        env.isUiPausedWithDeviceOn() -> OnlineMonitoringPhase.PausedOpenSession
        env.lastStopSaved() -> OnlineMonitoringPhase.StoppedSaved
        env.historyNonEmpty() -> OnlineMonitoringPhase.StoppedWithBuffer
        else -> OnlineMonitoringPhase.Idle
    }

    fun recomputePhase(env: OnlinePhaseEnvironment) {
        val phase = computePhase(env)
        if (env.getPhase() != phase) env.setPhase(phase)
    }

    fun clearHistoryAndRecompute(env: OnlinePhaseEnvironment) {
        env.clearHistory()
        recomputePhase(env)
    }

    /** Polling paused while the device still records (ON): the session is open. */
    fun hasUnfinishedDeviceRecording(env: OnlinePhaseEnvironment): Boolean =
        env.deviceLoaded() &&
            env.isUiPausedWithDeviceOn() &&
            env.currentStatus() == DeviceStatus.ON

    /**
     * Dot on the "Online" item: the device records but is not being monitored, or polling
     * stopped with an unsaved buffer.
     */
    fun shouldHighlightOnlineNavItem(env: OnlinePhaseEnvironment): Boolean {
        if (isMonitoringActiveForActiveDevice(env)) return false
        if (env.deviceLoaded() && env.currentStatus() == DeviceStatus.ON) return true
        return env.historyNonEmpty() && !env.lastStopSaved()
    }
}
