/*
 * Polls the device status until the coroutine is cancelled, publishing each successful read and
 * notifying the reaction hooks. The last status is the baseline: it is cleared when no device is
 * present, and it is left unchanged when a read fails and is logged.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

object OnlineDeviceStatusWatchRunner {
    const val STATUS_POLL_INTERVAL_MS = 2000L

    suspend fun runLoop(env: OnlineDeviceStatusWatchEnvironment) {
        var lastStatus: DeviceStatus? = null

        while (coroutineContext.isActive) {
            if (!env.hasDevice()) {
                lastStatus = null
                delay(env.pollIntervalMs())
                continue
            }

            val status = runCatching { env.readStatus() }
                .onFailure { e -> AppLogger.warn("Online", "GET_STATUS watch", e) }
                .getOrNull()

            if (status != null) {
                env.updateDeviceStatus(status)

                // With no baseline, an ON read fires the entry hook; the change hook below is
                // skipped because previous is null.
                if (lastStatus == null && status == DeviceStatus.ON) {
                    OnlineDeviceStatusReactionRunner.onDeviceEnteredRecording(env.reactionEnv)
                }

                val previous = lastStatus
                if (previous != null && previous != status) {
                    OnlineDeviceStatusReactionRunner.onStatusChanged(
                        env.reactionEnv,
                        previous,
                        status
                    )
                }

                lastStatus = status
            }

            // Sleeps after every attempt, successful or not, so reads happen once per interval.
            delay(env.pollIntervalMs())
        }
    }
}
