/*
 * Immutable per-path summary holding a display label, status and session count.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

data class UsbPathIdentity(
    val label: String,
    val status: DeviceStatus,
    val sessionsCount: Int
)
