/*
 * Starts OnlineStopLifecycleRunner.stop in a new coroutine on Dispatchers.Default within the
 * caller's scope, and returns the Job so the caller can join or cancel it.
 */
package com.garvimex.hid.deviceops

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Единая точка запуска online-stop в корутине.
 */
@StabilityInferred(parameters = 1)
object OnlineStopLaunchRunner {

    /**
     * passiveStop defaults to false, and all three flags go to the lifecycle runner unchanged.
     */
    fun launch(
        scope: CoroutineScope,
        env: OnlineStopLifecycleEnvironment,
        switchToOff: Boolean,
        awaitDeviceOff: Boolean,
        passiveStop: Boolean = false,
    ): Job = scope.launch(Dispatchers.Default) {
        OnlineStopLifecycleRunner.stop(
            env = env,
            switchToOff = switchToOff,
            awaitDeviceOff = awaitDeviceOff,
            passiveStop = passiveStop,
        )
    }
}
