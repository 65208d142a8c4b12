package com.garvimex.hid.deviceops

/** Bundles callbacks for [OnlineDeviceStatusReactionRunner] transitions. */
class OnlineDeviceStatusReactionEnvironment(
    val autoStartEnv: OnlineAutoStartEnvironment,
    val isMonitoringEnabled: () -> Boolean,
    val clearOnlineHistory: () -> Unit,
    val stopPassiveMonitoring: suspend () -> Unit,
    val recomputePhase: () -> Unit,
)
