package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

/**
 * Dependencies for writing an .ecl file: device (connected or offline), data snapshot and parameter block.
 */
class EclSaveEnvironment(
    val resolveDevice: () -> Device?,
    val getDataSnapshot: () -> DeviceData?,
    val isOnlineDevice: () -> Boolean,
    val readAllDataSnapshot: (Device) -> DeviceData?,
    val buildFileCtrlPayload: (Device) -> ByteArray,
    val setDataSnapshot: (DeviceData?) -> Unit,
)
