/*
 * Polls every 250 ms while the path is still listed and returns the device serial once that path
 * is active and the serial is not rejectSerial. Returns null if the path disappears.
 */
package com.garvimex.connect

import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

private suspend fun awaitSerialOnPath(
    manager: DeviceGateway,
    path: String,
    rejectSerial: Int?,
): Int? {
    while (manager.ecl.usbHidPaths.value.contains(path)) {
        val active = manager.ecl.activeUsbHidPath.value
        val sn = manager.device?.serialNumber
        if (active == path && sn != null) {
            if (rejectSerial != null && sn == rejectSerial) {
                delay(250)
                continue
            }
            return sn
        }
        delay(250)
    }
    return null
}
