package com.garvimex.hid.deviceops

import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure

/**
 * Итог загрузки сессий.
 */
data class SessionLoadOutcome(
    val data: DeviceData?,
    val lastMeasure: LastMeasure?,
    val hostSessionDataDeviceSerial: Int?,
)
