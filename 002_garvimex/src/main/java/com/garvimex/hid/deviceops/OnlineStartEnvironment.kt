package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Callbacks required to start the online monitoring loop.
 */
class OnlineStartEnvironment(
    val isTrainingDemoActive: () -> Boolean,
    val isMassConfigWriteActive: () -> Boolean = { false },
    val requestedIntervalSec: () -> Int,
    val activeHidPath: () -> String?,
    val currentDevice: () -> Device?,
    val isMonitoringEnabled: () -> Boolean,
    val ownerHidPath: () -> String?,
    val awaitLifecycleIdle: suspend () -> Unit,
    val setPollInterval: (Int) -> Unit,
    val setLastStopRequestedOff: (Boolean) -> Unit,
    val enableMonitoring: (String) -> Unit,
    val hydrateCurrentSession: suspend () -> Unit,
    val launchPolling: () -> Unit,
    val refreshLastMeasure: () -> Unit,
    val recomputePhase: () -> Unit
)
