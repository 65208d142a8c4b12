/*
 * Stops online monitoring by clearing the session catalog, switching the device off, pausing, then
 * reloading the catalog, and logging failures instead of throwing them.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

object OnlineStopRunner {
    suspend fun stopWithDeviceOff(env: OnlineStopEnvironment) {
        env.clearSessionCatalog()
        val switchedOff = env.ensureDeviceOff()
        if (!switchedOff) {
            AppLogger.warn("Online", "stopOnlineMonitoring: failed to switch device OFF")
        }
        // This is a fixed 650 ms pause, and the reload still runs even if the switch-off failed.
        delay(650L)
        try {
            env.reloadCatalog(true)
        } catch (t: Throwable) {
            AppLogger.error("SessionLoad", "stopOnlineMonitoring loadSessionsDataImpl", t)
        }
    }
}
