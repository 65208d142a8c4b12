/*
 * Waits 900 ms, then asks the gateway's instrument for the device time.
 */
package com.garvimex.device.ui

import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

private suspend fun deviceTimeAfterDelay(manager: DeviceGateway) {
    delay(900)
    manager.instrument.getDeviceTime(true)
}
