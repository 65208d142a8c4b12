/*
 * Fetches the device's last measurement in a coroutine, builds a LastMeasure from the response and
 * the device, and hands it to the environment. Both overloads log and swallow any Exception; the
 * second also runs a completion callback.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object OnlineLastMeasureRefreshOps {

    /**
     * Обновляет последний измеренный результат прибора.
     */
    fun launchRefresh(
        scope: CoroutineScope,
        env: OnlineLastMeasureRefreshEnvironment,
        dev: Device,
    ): Job = scope.launch {
        // Failures in the request, the conversion or the callback all reach the same catch, so
        // onLastMeasure is skipped whenever an earlier step throws.
        try {
            val response = env.performGetMeasureLast()
            val lm = LastMeasure.makeWith(dev, response)
            env.onLastMeasure(lm)
        } catch (e: Exception) {
            AppLogger.warn("Online", "refreshLastMeasure error", e)
        }
    }

    /**
     * Обновляет последний измеренный результат прибора и всегда вызывает [onFinished].
     */
    fun launchRefresh(
        scope: CoroutineScope,
        env: OnlineLastMeasureRefreshEnvironment,
        dev: Device,
        onFinished: () -> Unit,
    ): Job = scope.launch {
        try {
            val response = env.performGetMeasureLast()
            val lm = LastMeasure.makeWith(dev, response)
            env.onLastMeasure(lm)
        } catch (e: Exception) {
            AppLogger.warn("Online", "refreshLastMeasure error", e)
        } finally {
            // Runs after success, after a caught failure or on cancellation, as long as the
            // coroutine body has started.
            onFinished()
        }
    }
}
