package com.garvimex.hid.deviceops

/** Steps for resetting the host's device state, in call order from [DeviceConnectOps.resetHostState]. */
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
