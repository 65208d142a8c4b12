package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.OnlineMonitoringStartResult

/** Gates and start callback for [OnlineAutoStartRunner]. */
class OnlineAutoStartEnvironment(
    val isTrainingDemoActive: () -> Boolean,
    val isMassConfigWriteActive: () -> Boolean = { false },
    val hasPendingLegacyNonOffDecision: () -> Boolean = { false },
    val isMonitoringEnabled: () -> Boolean,
    val currentDevice: () -> Device?,
    val startOnlineMonitoring: suspend () -> OnlineMonitoringStartResult,
)
