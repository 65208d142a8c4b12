/*
 * Groups an optional serial, a device type, an optional offline device and a training-demo flag as
 * one value.
 */
package com.garvimex.ui.report

import com.garvimex.device.Device
import com.garvimex.device.DeviceType

internal data class ReportSource(
    val serial: Int?,
    val type: DeviceType,
    val offlineDevice: Device?,
    val trainingDemo: Boolean,
)
