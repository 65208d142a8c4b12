package com.garvimex.hid.deviceops

/** Шаги [OnlineStopRunner.stopWithDeviceOff]. */
class OnlineStopEnvironment(
    val clearSessionCatalog: () -> Unit,
    val ensureDeviceOff: suspend () -> Boolean,
    val reloadCatalog: suspend (Boolean) -> Unit,
)
