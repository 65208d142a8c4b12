package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/** Dependencies for writing the calibration (WRT_ADJUST). */
class AdjustWriteEnvironment(
    val isConfigWriteAllowed: () -> Boolean,
    val getDevice: () -> Device?,
    val writePayloadInChunks: (ByteArray) -> Unit,
    val refreshAdjustFromDevice: () -> Boolean,
)
