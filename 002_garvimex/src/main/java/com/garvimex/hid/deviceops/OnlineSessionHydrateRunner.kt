/*
 * Loads the chart history from the device's newest session, but only when hydration is enabled and
 * the history is empty. hydrateIfNeeded checks these gates and sets the hydrating flag. It then
 * runs the blocking read on Dispatchers.Default, logs any failure instead of throwing, and always
 * clears the flag. hydrateBlocking streams the session's measurements into a builder while
 * reporting progress, converts the channels to history points and hands them to the environment.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load the chart history from the current active session on the device for immediate display.
 */
object OnlineSessionHydrateRunner {

    suspend fun hydrateIfNeeded(env: OnlineSessionHydrateEnvironment) {
        if (!env.isHydrateEnabled()) {
            AppLogger.info("Online", "hydrate skipped: disabled in settings")
            return
        }
        // Existing history is kept untouched; hydration only seeds an empty chart.
        if (env.history().isNotEmpty()) return
        val dev = env.currentDevice() ?: return
        env.setHydrating(true)
        try {
            runCatching {
                withContext(Dispatchers.Default) { hydrateBlocking(dev, env) }
            }.onFailure { t -> AppLogger.warn("Online", "hydrate current session failed", t) }
        } finally {
            // Running in finally clears the flag even when the read throws or the coroutine is
            // cancelled.
            env.setHydrating(false)
        }
    }

    private fun hydrateBlocking(dev: Device, env: OnlineSessionHydrateEnvironment) {
        val last: LastMeasure? = env.readLastMeasure(dev)
        if (last != null) env.onLastMeasure(last)

        val sessions = env.readSessionInfos(dev)
        // Only the last session info is read; an empty list ends the run before any progress is
        // shown.
        val target: SessionInfo = sessions.lastOrNull() ?: return
        if (target.measuresCount <= 0L) return

        val totalMeasures = target.measuresCount
        // A memorySize of 0 or below becomes 1, so totalBytes is always positive.
        val totalBytes = target.memorySize.coerceAtLeast(1L)
        env.onProgress(
            LoadingProgress(
                loading = true,
                mainMessage = I18n.deviceString(TrKey.ONLINE_LOADING_HISTORY_MSG),
                totalBytes = totalBytes,
                totalMeasures = totalMeasures
            )
        )
        val builder = DeviceData.Builder(dev.adjust, listOf(target), sessions)
        // Each progress update clamps downloaded to size, so 1200 of 1024 reports 1024.
        env.readSessionMeasurements(listOf(target), builder) { _, _, downloaded, size ->
            env.onProgress(
                LoadingProgress(
                    loading = true,
                    mainMessage = I18n.deviceString(TrKey.ONLINE_LOADING_HISTORY_MSG),
                    downloadedBytes = downloaded.toLong().coerceAtMost(size.toLong()),
                    totalBytes = size.toLong().coerceAtLeast(1L),
                    parsedMeasures = builder.measuresParsed,
                    totalMeasures = totalMeasures
                )
            )
        }
        val data = builder.build()
        val ch = data.data[target] ?: return
        // Every channel must hold values before the history can be seeded
        if (ch.isEmpty() || ch.any { it.isEmpty() }) return

        // When no last measure was read, 0 is passed as the last number.
        val hist =
            OnlineSessionHydrateLogic.historyFromSessionChannels(
                ch,
                target,
                last?.lastNum ?: 0L
            )
        if (hist.isEmpty()) return
        env.replaceHistory(hist)
        AppLogger.info("Online") {
            "hydrated online history from session: points=${hist.size}, lastNum=${hist.last().lastNum}, catalogMeasures=${target.measuresCount}"
        }
    }
}
