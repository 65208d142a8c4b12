package com.garvimex.hid.deviceops

/** Зависимости переключения активного USB HID пути. */
class UsbSwitchEnvironment(
    val getActiveHidPath: () -> String?,
    val isMonitoringLocked: (String) -> Boolean,
    val stopOnlineMonitoring: suspend () -> Unit,
    val clearOnlineHistory: () -> Unit,
    val setActiveHidPath: (String) -> Boolean,
)
