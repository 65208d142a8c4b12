package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/** Dependencies for re-reading the calibration from the device. */
class AdjustRefreshEnvironment(
    val getDevice: () -> Device?,
    val getAdjustPayload: () -> ByteArray,
    val setDevice: (Device) -> Unit,
    val clearSessionCaches: () -> Unit,
    val refreshOnlineLastMeasure: () -> Unit,
)
