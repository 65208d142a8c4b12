package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

/**
 * Dependencies of the .ecl facade: current device and data, file load and save environments.
 */
class EclManagerFacadeEnvironment(
    val currentDevice: () -> Device?,
    val currentData: () -> DeviceData?,
    val eclLoadEnv: EclLoadEnvironment,
    val eclSaveEnv: EclSaveEnvironment,
    val eclSaveWhenReadyLaunchEnv: EclSaveWhenReadyLaunchEnvironment,
)
