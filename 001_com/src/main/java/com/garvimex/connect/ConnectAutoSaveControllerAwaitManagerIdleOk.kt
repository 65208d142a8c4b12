/*
 * Waits 350 ms, then polls every 200 ms until USB session reads are unblocked (true), or returns
 * false once the device serial stops matching a non-null expectSerial.
 */
package com.garvimex.connect

import com.garvimex.common.applyLegacyRecordingOnConnectAutoAction
import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

internal suspend fun awaitManagerIdleOk(expectSerial: Int?, manager: DeviceGateway): Boolean {
    delay(350L)
    while (true) {
        if (expectSerial != null && manager.device?.serialNumber != expectSerial) return false
        applyLegacyRecordingOnConnectAutoAction(manager.legacy)
        if (!manager.isUsbSessionReadBlocked()) return true
        delay(200L)
    }
}
