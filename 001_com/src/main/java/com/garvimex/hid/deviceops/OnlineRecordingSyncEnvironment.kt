package com.garvimex.hid.deviceops

/** Dependencies of [OnlineRecordingSyncRunner]. */
class OnlineRecordingSyncEnvironment(
    val isMonitoringActiveForActiveDevice: () -> Boolean,
    val uiPausedWithDeviceOn: () -> Boolean,
    val lastStopSavedToDevice: () -> Boolean,
    val historyNotEmpty: () -> Boolean,
    val clearUiPauseFlags: () -> Unit,
    val markLastStopSavedToDevice: () -> Unit,
    val recomputePhase: () -> Unit,
    val clearSessionCatalog: () -> Unit,
    val reloadCatalog: suspend (Boolean) -> Unit,
)
