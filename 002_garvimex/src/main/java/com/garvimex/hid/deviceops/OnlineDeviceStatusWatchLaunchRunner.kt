/*
 * Starts the status watch loop on Dispatchers.Default and returns its Job for later cancellation.
 */
package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object OnlineDeviceStatusWatchLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        cancelExisting: () -> Unit,
        env: OnlineDeviceStatusWatchEnvironment
    ): Job {
        // Runs first so an earlier watch can be stopped before the new loop begins.
        cancelExisting()
        return scope.launch(Dispatchers.Default) {
            OnlineDeviceStatusWatchRunner.runLoop(env)
        }
    }
}
