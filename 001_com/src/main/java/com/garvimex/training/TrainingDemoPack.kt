package com.garvimex.training

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.OnlineHistoryPoint

/**
 * Набор демо-данных Журнала для обучающего тура ProMode (desktop).
 */
data class TrainingDemoPack(
    val device: Device,
    val data: DeviceData,
    val lastMeasure: LastMeasure,
    /** Засеянная online-история. */
    val onlineHistory: List<OnlineHistoryPoint>,
)
