/*
 * Polls every 200 ms: false once path leaves the listed USB HID paths, true once it becomes the
 * active one.
 */
package com.garvimex.connect

import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

internal suspend fun ensureActiveUsbPathBecameActive(manager: DeviceGateway, path: String): Boolean {
    while (true) {
        if (path !in manager.ecl.usbHidPaths.value) return false
        if (manager.ecl.activeUsbHidPath.value == path) return true
        delay(200L)
    }
}
