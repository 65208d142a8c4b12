package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches reading and setting the device time off the main thread. */
object DeviceTimeLaunchRunner {

    fun launchRead(
        scope: CoroutineScope,
        env: DeviceTimeLaunchEnvironment,
        force: Boolean,
        onFinished: (() -> Unit)? = null,
    ): Job = scope.launch(
        Dispatchers.IO,
        block = if (onFinished == null) {
            deviceTimeLaunchRead(env, force)
        } else {
            deviceTimeLaunchReadFinished(env, force, onFinished)
        },
    )

    fun launchSet(
        scope: CoroutineScope,
        env: DeviceTimeLaunchEnvironment,
        onFinished: ((Boolean) -> Unit)?,
    ): Job = scope.launch(Dispatchers.IO, block = deviceTimeLaunchSet(env, onFinished))
}
