package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.UsbCommands

/** HID-доступ для [OnlineStatusOps]: SET_STATUS / GET_STATUS текущего прибора. */
class OnlineStatusEnvironment(
    val currentDevice: () -> Device?,
    val perform: (List<Byte>) -> ByteArray,
    val makeReport: (UsbCommands, Int, Int) -> List<Byte>,
    val makeStatusReport: (UsbCommands) -> List<Byte>,
    val onDeviceStatusChanged: () -> Unit,
)
