/*
 * Launches the status polling loop in the given scope; cancelling the returned Job stops the loop
 * at its next delay or activity check.
 */
package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Entry point for the background status watcher.
 */
object OnlineDeviceStatusWatchLaunchRunner {

    fun launch(scope: CoroutineScope, env: OnlineDeviceStatusWatchEnvironment): Job =
        scope.launch {
            OnlineDeviceStatusWatchRunner.runLoop(env)
        }
}
