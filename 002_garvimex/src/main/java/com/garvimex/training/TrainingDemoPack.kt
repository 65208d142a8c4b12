/*
 * Bundles the demo device, its loaded data, last measurement and online history that the
 * controller installs together.
 */
package com.garvimex.training

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.OnlineHistoryPoint

data class TrainingDemoPack(
    val device: Device,
    val data: DeviceData,
    val lastMeasure: LastMeasure,
    val onlineHistory: List<OnlineHistoryPoint>,
)
