package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

/**
 * Зависимости фасада .ecl: текущий прибор и данные, окружения загрузки и сохранения файла.
 */
class EclManagerFacadeEnvironment(
    val currentDevice: () -> Device?,
    val currentData: () -> DeviceData?,
    val eclLoadEnv: EclLoadEnvironment,
    val eclSaveEnv: EclSaveEnvironment,
    val eclSaveWhenReadyLaunchEnv: EclSaveWhenReadyLaunchEnvironment,
)
