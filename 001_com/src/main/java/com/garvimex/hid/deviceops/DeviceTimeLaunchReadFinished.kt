/*
 * Builds a coroutine body that reads device time and then runs onFinished.
 */
package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope

fun deviceTimeLaunchReadFinished(
    env: DeviceTimeLaunchEnvironment,
    force: Boolean,
    onFinished: () -> Unit,
): suspend CoroutineScope.() -> Unit = {
    try {
        DeviceTimeOps.readAndUpdate(env.readEnv(), force)
    } finally {
        // Runs even if the read throws.
        onFinished()
    }
}
