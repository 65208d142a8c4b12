package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Dependencies for resetting a violation latch on the device.
 */
class HazardLatchClearEnvironment(
    val getDevice: () -> Device?,
    val writeConfig: () -> Boolean,
    val refreshHazardLatchAlert: () -> Unit,
)
