package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringPhase

/**
 * Фаза онлайн-мониторинга и производные от неё признаки для UI.
 */
object OnlinePhaseOps {

    /** Мониторинг включён, и им владеет активный HID-путь. */
    fun isMonitoringActiveForActiveDevice(env: OnlinePhaseEnvironment): Boolean {
        if (!env.monitoringActive()) return false
        val owner = env.ownerHidPath() ?: return false
        return owner == env.activeHidPath()
    }

    private fun computePhase(env: OnlinePhaseEnvironment): OnlineMonitoringPhase = when {
        env.monitoringActive() -> OnlineMonitoringPhase.Active
        // Пауза в UI при включённом приборе: сеанс на приборе остаётся открытым.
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

    /** Опрос на паузе, а прибор всё ещё пишет (ON): сеанс не завершён. */
    fun hasUnfinishedDeviceRecording(env: OnlinePhaseEnvironment): Boolean =
        env.deviceLoaded() &&
            env.isUiPausedWithDeviceOn() &&
            env.currentStatus() == DeviceStatus.ON

    /**
     * Точка на пункте «Онлайн»: прибор пишет, а мониторинг для него не идёт, или опрос
     * остановлен с несохранённым буфером.
     */
    fun shouldHighlightOnlineNavItem(env: OnlinePhaseEnvironment): Boolean {
        if (isMonitoringActiveForActiveDevice(env)) return false
        if (env.deviceLoaded() && env.currentStatus() == DeviceStatus.ON) return true
        return env.historyNonEmpty() && !env.lastStopSaved()
    }
}
