package com.garvimex.hid.deviceops

import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Цикл polling `GET_MEASURE_LAST` пока включён мониторинг абсолютных значений.
 *
 * Любой throw внутри итерации логируется как warning и цикл продолжается.
 */
object OnlinePollingRunner {

    const val HISTORY_MAX_POINTS = 1500

    suspend fun runLoop(env: OnlinePollingEnvironment) {
        // Cancellation and the enabled flag are checked once per pass, so disabling takes effect
        // after the current delay.
        while (coroutineContext.isActive && env.isMonitoringEnabled()) {
            // Мониторингом владеет другой HID — ждём и проверяем снова.
            val owner = env.ownerHidPath()
            val active = env.activeHidPath()
            // A null owner means no HID claims monitoring, so any active device is polled.
            if (owner != null && active != owner) {
                delay(300)
                continue
            }
            // With no current device the loop ends instead of waiting.
            val device = env.currentDevice() ?: break
            runCatching {
                val response = env.performGetMeasureLast()
                val lm = LastMeasure.makeWith(device, response)
                env.onLastMeasure(lm)
                env.appendHistoryPoint(lm.values, lm.lastNum)
            }.onFailure { ex ->
                AppLogger.warn("Online", "online polling error", ex)
            }
            // The interval is re-read every pass; 5 s gives 5000 ms. The pause also follows
            // failures, so errors do not spin.
            delay(env.pollIntervalSec() * 1_000L)
        }
    }
}
