package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.UsbCommands

/** HID access for [OnlineStatusOps]: SET_STATUS / GET_STATUS of the current device. */
class OnlineStatusEnvironment(
    val currentDevice: () -> Device?,
    val perform: (List<Byte>) -> ByteArray,
    val makeReport: (UsbCommands, Int, Int) -> List<Byte>,
    val makeStatusReport: (UsbCommands) -> List<Byte>,
    val onDeviceStatusChanged: () -> Unit,
)
