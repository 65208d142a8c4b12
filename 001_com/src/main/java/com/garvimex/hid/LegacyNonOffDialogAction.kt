package com.garvimex.hid

import com.garvimex.hid.deviceops.OnlineAutoStartRunner

/**
 * Tries to start the online auto-start for this manager.
 */
internal suspend fun DeviceManager.legacyNonOffDialogStartOnlineAutoStart() {
    // Same start path as startOnlineAutoStart, using this manager's environment.
    OnlineAutoStartRunner.tryStart(onlineAutoStartEnv())
}
