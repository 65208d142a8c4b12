/*
 * A private callable that stores an environment and three stop flags, and passes them unchanged to
 * OnlineStopLifecycleRunner.stop when invoked.
 */
package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope

private class OnlineStopLaunchAction(
    private val env: OnlineStopLifecycleEnvironment,
    private val switchToOff: Boolean,
    private val awaitDeviceOff: Boolean,
    private val passiveStop: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        OnlineStopLifecycleRunner.stop(env, switchToOff, awaitDeviceOff, passiveStop)
    }
}
