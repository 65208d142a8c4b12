package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the [OnlineLastMeasureRefreshOps.launchRefresh] coroutine: refreshes the device's last measured
 * result and always calls [onFinished], if given.
 */
internal fun lastMeasureRefreshBlock(
    env: OnlineLastMeasureRefreshEnvironment,
    dev: Device,
    onFinished: (() -> Unit)? = null,
): suspend CoroutineScope.() -> Unit = {
    // Any failure, including one from makeWith, is only logged, and onLastMeasure is not
    // called.
    try {
        val response = env.performGetMeasureLast()
        val lm = LastMeasure.makeWith(dev, response)
        env.onLastMeasure(lm)
    } catch (e: Exception) {
        AppLogger.warn("Online", "refreshLastMeasure error", e)
    } finally {
        // Runs after success, failure or cancellation, so callers are always told the refresh
        // ended.
        onFinished?.invoke()
    }
}
