package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

/** Зависимости чтения статуса прибора (GET_STATUS). */
class DeviceStatusReadEnvironment(
    val performStatusReport: () -> ByteArray,
    val parseStatus: (ByteArray) -> DeviceStatus,
    val applyStatus: (DeviceStatus) -> Unit,
)
