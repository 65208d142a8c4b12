package com.garvimex.connect

import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

internal suspend fun awaitSerialOnPath(
    manager: DeviceGateway,
    path: String,
    rejectSerial: Int?,
): Int? {
    // Polls until the path is active with a known serial that is not the rejected one.
    while (path in manager.ecl.usbHidPaths.value) {
        if (manager.ecl.activeUsbHidPath.value != path) {
            delay(250L)
            continue
        }
        val sn = manager.device?.serialNumber
        if (sn == null) {
            delay(250L)
            continue
        }
        // A null rejectSerial accepts any known serial.
        if (rejectSerial == null || sn != rejectSerial) return sn
        delay(250L)
    }
    // Null means the path left the list before a suitable serial appeared.
    return null
}
