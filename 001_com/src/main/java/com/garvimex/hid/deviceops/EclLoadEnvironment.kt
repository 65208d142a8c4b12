package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

/**
 * Зависимости открытия файла .ecl: применение прибора, данных и имени файла к состоянию менеджера.
 */
class EclLoadEnvironment(
    val applyDeviceData: (device: Device, importedData: DeviceData?, fileName: String) -> Unit,
)
