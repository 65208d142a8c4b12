package com.garvimex.hid.deviceops

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Environments для online-stop lifecycle orchestration.
 */
@StabilityInferred(parameters = 1)
class OnlineStopLifecycleEnvironment(
    val isTrainingDemoActive: () -> Boolean,
    val setLastStopRequestedOff: (Boolean) -> Unit,
    val disableMonitoring: () -> Unit,
    val cancelPolling: () -> Unit,
    val clearUiPauseFlags: () -> Unit,
    val enterUiPauseWithDeviceOn: () -> Unit,
    val clearUiPauseAndMarkSaved: () -> Unit,
    val recomputePhase: () -> Unit,
    val stopWithOffEnv: () -> OnlineStopEnvironment,
)
