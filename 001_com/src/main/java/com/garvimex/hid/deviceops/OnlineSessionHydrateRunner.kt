/*
 * Fills an empty online history from the current device's last stored session, if hydration is
 * enabled. hydrateIfNeeded sets the hydrating flag around hydrateBlocking, which runs on the
 * Default dispatcher, and logs failures as warnings. hydrateBlocking reads the last session's
 * measurements while reporting progress, then replaces history with points seeded from its
 * channels.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Хидрация онлайн-истории текущей сессии устройства.
 */
object OnlineSessionHydrateRunner {

    suspend fun hydrateIfNeeded(env: OnlineSessionHydrateEnvironment) {
        if (!env.isHydrateEnabled()) {
            AppLogger.info("Online", "hydrate skipped: disabled in settings")
            return
        }
        if (env.history().isNotEmpty()) return
        val device = env.currentDevice() ?: return

        // The finally block clears the hydrating flag even when the work fails or is cancelled.
        env.setHydrating(true)
        try {
            runCatching {
                withContext(Dispatchers.Default) {
                    hydrateBlocking(device, env)
                }
            }.onFailure { e ->
                AppLogger.warn("Online", "hydrate current session failed", e)
            }
        } finally {
            env.setHydrating(false)
        }
    }

    private fun hydrateBlocking(device: Device, env: OnlineSessionHydrateEnvironment) {
        val lastMeasure = env.readLastMeasure(device)
        lastMeasure?.let(env.onLastMeasure)

        val sessions = env.readSessionInfos(device)
        // Only the last session in the catalog is hydrated; with no sessions or a zero measure
        // count, history stays untouched.
        val session = sessions.lastOrNull() ?: return
        if (session.measuresCount <= 0L) return

        val totalMeasures = session.measuresCount
        // Clamped to at least 1, so a session reporting zero memory still gives a nonzero total.
        val totalBytes = session.memorySize.coerceAtLeast(1L)
        env.onProgress(
            LoadingProgress(
                isLoading = true,
                message = I18n.deviceString(TrKey.ONLINE_LOADING_HISTORY_MSG),
                bytesTotal = totalBytes,
                valuesTotal = totalMeasures,
            )
        )

        val builder = DeviceData.Builder(
            deviceAdjust = device.adjust,
            sessions = listOf(session),
            deviceCatalog = sessions,
        )
        env.readSessionMeasurements(listOf(session), builder) { _, _, rx, tot ->
            env.onProgress(
                LoadingProgress(
                    isLoading = true,
                    message = I18n.deviceString(TrKey.ONLINE_LOADING_HISTORY_MSG),
                    bytesCurrent = rx.toLong().coerceAtMost(tot.toLong()),
                    bytesTotal = tot.toLong().coerceAtLeast(1),
                    valuesCurrent = builder.measuresParsed,
                    valuesTotal = totalMeasures,
                )
            )
        }

        val data = builder.build()
        val channels = data.data[session] ?: return
        // A missing, empty or partly empty channel set leaves history unchanged.
        if (channels.isEmpty() || channels.any { it.isEmpty() }) return

        // Without a last measure, 0 is passed as the current last number.
        val currentLastNum = lastMeasure?.lastNum ?: 0L
        val seeded = OnlineSessionHydrateLogic.historyFromSessionChannels(channels, session, currentLastNum)
        if (seeded.isEmpty()) return

        env.replaceHistory(seeded)
        AppLogger.info("Online") {
            "hydrated online history from session: points=${seeded.size}, lastNum=${seeded.last().lastNum}, catalogMeasures=${session.measuresCount}"
        }
    }
}
