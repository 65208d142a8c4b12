package com.garvimex.hid.deviceops

/** Шаги сброса хостового состояния прибора, в порядке вызова из [DeviceConnectOps.resetHostState]. */
class DeviceResetEnvironment(
    val stopOnlineMonitoring: () -> Unit,
    val cancelOnlineLifecycleJob: () -> Unit,
    val cancelDeviceStatusWatch: () -> Unit,
    val clearStopOnDeviceOff: () -> Unit,
    val clearOnlineHistory: () -> Unit,
    val clearDeviceAndTelemetryStreams: () -> Unit,
    val clearSessionState: () -> Unit,
    val legacyResetOnDeviceDisconnect: () -> Unit,
    val clearHazardChartViolations: () -> Unit,
)
