package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

/**
 * Dependencies for opening an .ecl file: applying the device, data and file name to the manager state.
 */
class EclLoadEnvironment(
    val applyDeviceData: (device: Device, importedData: DeviceData?, fileName: String) -> Unit,
)
