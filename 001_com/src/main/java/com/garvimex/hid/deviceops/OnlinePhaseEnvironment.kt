package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringPhase

/** Online monitoring and device state for [OnlinePhaseOps]; values are read on call. */
class OnlinePhaseEnvironment(
    val monitoringActive: () -> Boolean,
    val ownerHidPath: () -> String?,
    val activeHidPath: () -> String?,
    val isUiPausedWithDeviceOn: () -> Boolean,
    val currentStatus: () -> DeviceStatus?,
    val historyNonEmpty: () -> Boolean,
    val lastStopSaved: () -> Boolean,
    val deviceLoaded: () -> Boolean,
    val getPhase: () -> OnlineMonitoringPhase,
    val setPhase: (OnlineMonitoringPhase) -> Unit,
    val clearHistory: () -> Unit,
)
