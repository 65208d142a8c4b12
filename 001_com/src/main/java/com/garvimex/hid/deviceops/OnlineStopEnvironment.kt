package com.garvimex.hid.deviceops

/** Steps of [OnlineStopRunner.stopWithDeviceOff]. */
class OnlineStopEnvironment(
    val clearSessionCatalog: () -> Unit,
    val ensureDeviceOff: suspend () -> Boolean,
    val reloadCatalog: suspend (Boolean) -> Unit,
)
