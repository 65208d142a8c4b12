package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Dependencies for launching a latch reset; the reset environment is built only on launch.
 */
class HazardLatchClearLaunchEnvironment(
    val getDevice: () -> Device?,
    val hazardClearEnv: () -> HazardLatchClearEnvironment,
)
