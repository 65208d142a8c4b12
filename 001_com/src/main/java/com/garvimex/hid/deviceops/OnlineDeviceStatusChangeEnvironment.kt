package com.garvimex.hid.deviceops

/** Device status switching for [OnlineDeviceStatusChangeOps]. */
class OnlineDeviceStatusChangeEnvironment(
    val ensureOn: suspend () -> Boolean,
    val ensureOff: suspend () -> Boolean,
    val ensureWait: suspend () -> Boolean,
    val syncOnlineAfterRecordingStopped: suspend () -> Unit,
)
