/*
 * Suspends while OnlineAutoStartRunner.tryStart runs with the manager's online auto-start
 * environment.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.OnlineAutoStartRunner

private suspend fun startLegacyNonOffDialogAutoStart(deviceManager: DeviceManager) {
    OnlineAutoStartRunner.tryStart(deviceManager.onlineAutoStartEnv())
}
