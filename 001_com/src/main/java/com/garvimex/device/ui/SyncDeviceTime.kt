/*
 * Waits 900 ms, then asks the instrument for the device time.
 */
package com.garvimex.device.ui

import com.garvimex.device.DeviceGateway

import kotlinx.coroutines.delay

internal suspend fun syncDeviceTime(manager: DeviceGateway) {
    delay(900L)
    manager.instrument.getDeviceTime(true)
}
