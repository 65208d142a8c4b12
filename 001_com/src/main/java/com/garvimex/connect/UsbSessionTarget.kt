/*
 * Identifies a device by serial and HID path; it is current only when both match the gateway, a
 * path exists and no demo runs.
 */
package com.garvimex.connect

import com.garvimex.device.DeviceGateway

internal data class UsbSessionTarget(
    val serial: Int,
    val hidPath: String?,
) {
    fun isCurrent(manager: DeviceGateway): Boolean =
        hidPath != null &&
            !manager.trainingDemoIsActive.value &&
            manager.device?.serialNumber == serial &&
            manager.ecl.activeUsbHidPath.value == hidPath
}
