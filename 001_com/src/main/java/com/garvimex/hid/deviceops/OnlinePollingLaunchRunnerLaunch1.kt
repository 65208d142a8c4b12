package com.garvimex.hid.deviceops

/**
 * Тело корутины, запускаемой [OnlinePollingLaunchRunner.launch]: цикл [OnlinePollingRunner.runLoop].
 */
internal suspend fun OnlinePollingLaunchRunner.onlinePollingLaunchBody(env: OnlinePollingEnvironment) {
    // Returns when the polling loop exits.
    OnlinePollingRunner.runLoop(env)
}
