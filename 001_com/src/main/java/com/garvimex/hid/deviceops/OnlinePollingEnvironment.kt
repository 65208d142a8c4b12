package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure

/** Зависимости цикла [OnlinePollingRunner]; значения читаются на каждом проходе. */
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
