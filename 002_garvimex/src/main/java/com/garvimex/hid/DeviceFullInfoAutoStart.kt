/*
 * Passes the manager's online auto-start environment to OnlineAutoStartRunner.tryStart and
 * suspends until that call returns.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.OnlineAutoStartRunner

private suspend fun startDeviceFullInfoAutoStart(deviceManager: DeviceManager) {
    OnlineAutoStartRunner.tryStart(deviceManager.onlineAutoStartEnv())
}
