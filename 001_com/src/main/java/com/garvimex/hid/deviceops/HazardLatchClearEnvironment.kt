package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Зависимости сброса запирания нарушения на приборе.
 */
class HazardLatchClearEnvironment(
    val getDevice: () -> Device?,
    val writeConfig: () -> Boolean,
    val refreshHazardLatchAlert: () -> Unit,
)
