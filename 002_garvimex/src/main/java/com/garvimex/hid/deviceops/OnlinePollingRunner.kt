package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Цикл опроса GetMeasureLast, пока включён мониторинг.
 * Окружение предоставляет доступ к HID путям, интервалу и записи результата.
 */
object OnlinePollingRunner {
    const val HISTORY_MAX_POINTS: Int = 1500

    suspend fun runLoop(env: OnlinePollingEnvironment) {
        while (coroutineContext.isActive && env.isMonitoringEnabled()) {
            val owner = env.ownerHidPath()
            val active = env.activeHidPath()
            // Активен другой HID-путь — ждём, пока владелец не совпадёт с активным.
            if (owner != null && active != owner) {
                delay(300)
                continue
            }
            val dev =
                env.currentDevice() ?: return
            try {
                val bytes = env.performGetMeasureLast()
                val measure = LastMeasure.makeWith(dev, bytes)
                env.onLastMeasure(measure)
                env.appendHistoryPoint(measure.values, measure.lastNum)
            } catch (t: Throwable) {
                AppLogger.warn("Online", "online polling error", t)
            }
            // Also runs after a failed read, so errors retry one full interval later; 5 seconds
            // gives 5000 ms.
            delay(env.pollIntervalSec() * 1000L)
        }
    }
}
