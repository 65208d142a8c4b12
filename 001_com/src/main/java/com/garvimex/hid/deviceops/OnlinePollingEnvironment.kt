package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure

/** Dependencies of the [OnlinePollingRunner] loop; values are read on every pass. */
class OnlinePollingEnvironment(
    val isMonitoringEnabled: () -> Boolean,
    val ownerHidPath: () -> String?,
    val activeHidPath: () -> String?,
    val pollIntervalSec: () -> Int,
    val currentDevice: () -> Device?,
    val performGetMeasureLast: () -> ByteArray,
    val onLastMeasure: (LastMeasure) -> Unit,
    val appendHistoryPoint: (DoubleArray, Long) -> Unit,
)
