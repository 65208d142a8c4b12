/*
 * One device's series-write outcome; serial and USB path may be null.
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
