/*
 * Reloads the session catalog after recording stops on a device: it clears UI pause flags and the
 * catalog, recomputes phase, waits briefly, then reloads, logging any failure.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

/** Синхронизация каталога сессий после остановки записи на устройстве (онлайн). */
object OnlineRecordingSyncRunner {

    suspend fun syncAfterRecordingStopped(env: OnlineRecordingSyncEnvironment) {
        if (env.isMonitoringActiveForActiveDevice()) return

        // Without a UI pause, a stop already saved or an empty history leaves nothing to sync.
        if (!env.uiPausedWithDeviceOn()) {
            if (env.lastStopSavedToDevice()) return
            if (!env.historyNotEmpty()) return
        }

        env.clearUiPauseFlags()
        if (env.historyNotEmpty()) {
            env.markLastStopSavedToDevice()
        }
        env.recomputePhase()
        env.clearSessionCatalog()

        delay(650)
        try {
            env.reloadCatalog(true)
        } catch (e: Throwable) {
            AppLogger.error("SessionLoad", "syncOnlineAfterDeviceRecordingStopped", e)
        }
    }
}
