/*
 * Builds a coroutine body that sets device time, refreshes it, and reports success or failure to
 * an optional callback on the main dispatcher.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun deviceTimeLaunchSet(
    env: DeviceTimeLaunchEnvironment,
    onFinished: ((Boolean) -> Unit)?,
): suspend CoroutineScope.() -> Unit = {
        val ok = try {
            // Any Exception from this call or the refresh below yields false.
            env.setDeviceTimeBlocking()
            AppLogger.info("DeviceTime", "setDeviceTime OK")
            // Runs only after the set succeeds.
            env.refreshDeviceTime(true)
            true
        } catch (e: Exception) {
            AppLogger.warn("DeviceTime", "setDeviceTime error", e)
            false
        }
        // Результат отдаётся в главный поток
        onFinished?.let { callback ->
            withContext(Dispatchers.Main) {
                callback(ok)
            }
        }
    }
