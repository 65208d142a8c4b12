package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/** Dependencies of the serial measure cycle. */
class DeviceMeasureEnvironment(
    val currentDevice: () -> Device?,
    val performLetMeasureOnce: () -> ByteArray,
    val performGetMeasureLast: () -> ByteArray,
)
