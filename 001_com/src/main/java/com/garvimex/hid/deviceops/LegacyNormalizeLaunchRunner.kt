package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.hid.LoadingProgress
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LegacyNormalizeLaunchRunner {
    /**
     * Returns at once. A normalization already running, or no device, reports false on Main; the
     * normalize flag stays set for the whole run, so a USB re-attach after the device restart does
     * not start its own full info read.
     */
    fun launch(
        scope: CoroutineScope,
        env: LegacyNormalizeLaunchEnvironment,
        onFinished: ((Boolean) -> Unit)? = null,
    ) {
        if (env.isAlreadyNormalizing() || env.device() == null) {
            if (env.isAlreadyNormalizing()) {
                AppLogger.info("Legacy", I18n.deviceString(TrKey.OPS_NORMALIZE_ALREADY_RUNNING))
            }
            onFinished?.let { callback ->
                scope.launch(Dispatchers.Main) { callback(false) }
            }
            return
        }
        env.setNormalizeInProgress(true)
        scope.launch(Dispatchers.Default) {
            var ok = false
            try {
                env.setLoadingFlag(true)
                env.setLoadingProgress(LoadingProgress(true, I18n.deviceString(TrKey.OPS_INIT_DEVICE)))
                env.runNormalizationFlow()
                ok = true
            } catch (e: Exception) {
                AppLogger.error("Legacy", "legacyNormalizeDeviceLikeSave failed", e)
            } finally {
                env.setNormalizeInProgress(false)
                // Turning the loading flag off also resets the progress.
                env.setLoadingFlag(false)
            }
            onFinished?.let { callback ->
                withContext(Dispatchers.Main) { callback(ok) }
            }
        }
    }
}
