package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceTransport

/**
 * Transport, platform and manager state for the HID primitives; each value is read on
 * call.
 */
class DeviceHidBridgeEnvironment(
    val transport: () -> DeviceTransport,
    val platform: () -> Platform,
    val isTrainingDemoActive: () -> Boolean,
    val getDevice: () -> Device?,
    val getDataBuilder: () -> DeviceData.Builder?,
    val sessionHidReadOps: () -> SessionHidReadOps,
    val configOps: () -> ConfigWriteOps,
)
