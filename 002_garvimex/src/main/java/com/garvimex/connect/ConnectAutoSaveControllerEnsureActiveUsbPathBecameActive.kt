/*
 * Polls every 200 ms and returns true once the path becomes active, or false if it leaves the
 * listed paths first.
 */
package com.garvimex.connect

import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

private suspend fun ensureActiveUsbPathBecameActive(manager: DeviceGateway, path: String): Boolean {
    while (manager.ecl.usbHidPaths.value.contains(path)) {
        if (manager.ecl.activeUsbHidPath.value == path) return true
        delay(200)
    }
    return false
}
