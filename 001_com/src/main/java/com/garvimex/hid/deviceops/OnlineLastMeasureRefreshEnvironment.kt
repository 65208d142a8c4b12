package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.LastMeasure

/** Dependencies of [OnlineLastMeasureRefreshOps]: one GET_MEASURE_LAST. */
class OnlineLastMeasureRefreshEnvironment(
    val currentDevice: () -> Device?,
    val performGetMeasureLast: () -> ByteArray,
    val onLastMeasure: (LastMeasure) -> Unit,
)
