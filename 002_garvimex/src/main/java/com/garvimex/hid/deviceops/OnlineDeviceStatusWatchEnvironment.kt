/*
 * Bundles what the status watch loop needs: device presence, status reads, status publishing, poll
 * interval and reaction hooks.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

class OnlineDeviceStatusWatchEnvironment(
    val pollIntervalMs: () -> Long = { OnlineDeviceStatusWatchRunner.STATUS_POLL_INTERVAL_MS },
    val hasDevice: () -> Boolean,
    val readStatus: suspend () -> DeviceStatus,
    val updateDeviceStatus: (DeviceStatus) -> Unit,
    val reactionEnv: OnlineDeviceStatusReactionEnvironment
)
