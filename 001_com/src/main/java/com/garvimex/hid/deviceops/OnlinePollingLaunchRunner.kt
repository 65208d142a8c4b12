package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launch point of online polling: the coroutine body is [onlinePollingLaunchBody].
 */
object OnlinePollingLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        cancelBeforeLaunch: () -> Unit,
        env: OnlinePollingEnvironment,
    ): Job {
        // The previous polling job is cancelled first, so two loops never poll at once.
        cancelBeforeLaunch()
        return scope.launch(Dispatchers.Default) {
            onlinePollingLaunchBody(env)
        }
    }
}
