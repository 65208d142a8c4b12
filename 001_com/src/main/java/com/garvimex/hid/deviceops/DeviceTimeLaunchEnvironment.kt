package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/** Dependencies for launching reading and setting the device time. */
class DeviceTimeLaunchEnvironment(
    val getDevice: () -> Device?,
    val readEnv: () -> DeviceTimeReadEnvironment,
    val setDeviceTimeBlocking: () -> Unit,
    val refreshDeviceTime: (Boolean) -> Unit,
)
