package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/** Зависимости запуска чтения и установки времени прибора. */
class DeviceTimeLaunchEnvironment(
    val getDevice: () -> Device?,
    val readEnv: () -> DeviceTimeReadEnvironment,
    val setDeviceTimeBlocking: () -> Unit,
    val refreshDeviceTime: (Boolean) -> Unit,
)
