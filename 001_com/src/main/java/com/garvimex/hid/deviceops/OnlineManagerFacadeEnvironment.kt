package com.garvimex.hid.deviceops

import kotlinx.coroutines.Job

/**
 * Everything [OnlineManagerFacade] takes from the manager: scenario environments and job storage.
 */
class OnlineManagerFacadeEnvironment(
    val phaseEnv: OnlinePhaseEnvironment,
    val onlineStatusEnv: OnlineStatusEnvironment,
    val deviceStatusChangeEnv: OnlineDeviceStatusChangeEnvironment,
    val lastMeasureRefreshEnv: OnlineLastMeasureRefreshEnvironment,
    val onlineStartEnv: (Int) -> OnlineStartEnvironment,
    val stopLifecycleEnv: OnlineStopLifecycleEnvironment,
    val onlinePollingEnv: OnlinePollingEnvironment,
    val assignLifecycleJob: (Job) -> Unit,
    val assignPollingJob: (Job) -> Unit,
    val cancelPollingJob: () -> Unit,
    val onlineStatusWatchEnv: () -> OnlineDeviceStatusWatchEnvironment,
    val assignStatusWatchJob: (Job) -> Unit,
    val cancelStatusWatchJob: () -> Unit,
)
