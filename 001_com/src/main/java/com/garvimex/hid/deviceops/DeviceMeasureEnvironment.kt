package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/** Зависимости серийного цикла измерения. */
class DeviceMeasureEnvironment(
    val currentDevice: () -> Device?,
    val performLetMeasureOnce: () -> ByteArray,
    val performGetMeasureLast: () -> ByteArray,
)
