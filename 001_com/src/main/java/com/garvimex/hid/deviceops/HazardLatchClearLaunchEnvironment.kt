package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Зависимости запуска сброса запирания; окружение сброса строится только при запуске.
 */
class HazardLatchClearLaunchEnvironment(
    val getDevice: () -> Device?,
    val hazardClearEnv: () -> HazardLatchClearEnvironment,
)
