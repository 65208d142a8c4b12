package com.garvimex.hid

import com.garvimex.hid.deviceops.OnlineAutoStartRunner

/**
 * Tries to start the online auto-start for this manager.
 */
internal suspend fun DeviceManager.startOnlineAutoStart() {
    // The environment is taken from this manager on every call.
    OnlineAutoStartRunner.tryStart(onlineAutoStartEnv())
}
