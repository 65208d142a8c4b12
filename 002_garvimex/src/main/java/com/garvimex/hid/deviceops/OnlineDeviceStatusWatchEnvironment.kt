package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

/**
 * pollIntervalMs is read again before every wait, defaulting to 2000 ms.
 */
class OnlineDeviceStatusWatchEnvironment(
    val pollIntervalMs: () -> Long = { 2_000L },
    val hasDevice: () -> Boolean,
    val readStatus: suspend () -> DeviceStatus,
    val updateDeviceStatus: (DeviceStatus) -> Unit,
    val reactionEnv: OnlineDeviceStatusReactionEnvironment
)
