package com.garvimex.hid.deviceops

/** Переключение статуса прибора для [OnlineDeviceStatusChangeOps]. */
class OnlineDeviceStatusChangeEnvironment(
    val ensureOn: suspend () -> Boolean,
    val ensureOff: suspend () -> Boolean,
    val ensureWait: suspend () -> Boolean,
    val syncOnlineAfterRecordingStopped: suspend () -> Unit,
)
