package com.garvimex.hid.deviceops

/** Dependencies for switching the active USB HID path. */
class UsbSwitchEnvironment(
    val getActiveHidPath: () -> String?,
    val isMonitoringLocked: (String) -> Boolean,
    val stopOnlineMonitoring: suspend () -> Unit,
    val clearOnlineHistory: () -> Unit,
    val setActiveHidPath: (String) -> Boolean,
)
