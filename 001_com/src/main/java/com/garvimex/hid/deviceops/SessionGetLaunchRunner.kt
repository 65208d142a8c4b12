package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object SessionGetLaunchRunner {
    /**
     * Starts the session read in [scope]. Returns null, and never calls [onComplete], when no
     * device is connected.
     */
    fun launch(
        scope: CoroutineScope,
        launchEnv: SessionGetEnvironment,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean,
        currentDevice: () -> Device?,
        onComplete: () -> Unit,
        previousJob: Job?,
    ): Job? {
        if (currentDevice() == null) return null
        return scope.launch {
            sessionGetRunJob(
                previous = previousJob,
                env = launchEnv,
                withData = withData,
                selectedSessionIndexes = selectedSessionIndexes,
                forceRefresh = forceRefresh,
                onFinished = onComplete,
            )
        }
    }
}
