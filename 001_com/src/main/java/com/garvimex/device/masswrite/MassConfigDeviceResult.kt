/*
 * Immutable record of one device's serial, assigned name, USB path, status, message and index;
 * only serial and usbPath may be null, and message defaults to empty.
 */
package com.garvimex.device.masswrite

data class MassConfigDeviceResult(
    val serial: Int?,
    val assignedName: String,
    val usbPath: String?,
    val status: MassConfigDeviceStatus,
    val message: String = "",
    val index: Int,
)
