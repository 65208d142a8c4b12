package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/** Зависимости перечитывания калибровки с прибора. */
class AdjustRefreshEnvironment(
    val getDevice: () -> Device?,
    val getAdjustPayload: () -> ByteArray,
    val setDevice: (Device) -> Unit,
    val clearSessionCaches: () -> Unit,
    val refreshOnlineLastMeasure: () -> Unit,
)
