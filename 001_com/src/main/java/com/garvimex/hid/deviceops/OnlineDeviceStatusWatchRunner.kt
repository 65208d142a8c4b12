/*
 * Polls device status in a loop and pushes each successful reading to the environment. Changes
 * between consecutive readings become ON enter or leave reactions. The last seen status lives only
 * for one loop run and is reset while no device is present.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Периодически опрашивает GET_STATUS, обновляет UI, обрабатывает переходы ON/OFF.
 */
object OnlineDeviceStatusWatchRunner {
    const val STATUS_POLL_INTERVAL_MS = 2_000L

    suspend fun runLoop(env: OnlineDeviceStatusWatchEnvironment) {
        var lastStatus: DeviceStatus? = null
        while (coroutineContext.isActive) {
            if (!env.hasDevice()) {
                // Forgetting the status while no device is attached means a reconnect that reads
                // ON is handled as freshly entering recording.
                lastStatus = null
                delay(env.pollIntervalMs())
                continue
            }
            // A failed read is logged and skipped without touching lastStatus, so the next good
            // reading is compared with the one before the failure.
            val status: DeviceStatus? = runCatching { env.readStatus() }
                .onFailure { AppLogger.warn("Online", "GET_STATUS watch", it) }
                .getOrNull()
            if (status != null) {
                env.updateDeviceStatus(status)
                when {
                    lastStatus == null && status == DeviceStatus.ON -> {
                        OnlineDeviceStatusReactionRunner.onDeviceEnteredRecording(env.reactionEnv)
                    }
                    lastStatus != null && lastStatus != status -> {
                        OnlineDeviceStatusReactionRunner.onStatusChanged(
                            env.reactionEnv,
                            lastStatus!!,
                            status
                        )
                    }
                }
                lastStatus = status
            }
            delay(env.pollIntervalMs())
        }
    }
}
