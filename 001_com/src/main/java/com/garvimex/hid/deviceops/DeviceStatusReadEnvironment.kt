package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

/** Dependencies for reading the device status (GET_STATUS). */
class DeviceStatusReadEnvironment(
    val performStatusReport: () -> ByteArray,
    val parseStatus: (ByteArray) -> DeviceStatus,
    val applyStatus: (DeviceStatus) -> Unit,
)
