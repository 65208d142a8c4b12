package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

/** Переключение активного USB HID пути. */
object UsbSwitchRunner {

    /**
     * Online-мониторинг, которым владеет текущий путь, останавливается до переключения.
     * Возвращает результат [UsbSwitchEnvironment.setActiveHidPath].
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
