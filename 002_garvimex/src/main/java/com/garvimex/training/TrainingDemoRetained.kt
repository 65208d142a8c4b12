package com.garvimex.training

import com.garvimex.MainScreensRetained
import com.garvimex.device.data.DeviceData

/** Retained screens — select all sessions of a loaded training device for data and chart. */
fun MainScreensRetained.prepForTrainingDemo(deviceData: DeviceData) {
    // The chart is reset first so earlier device state does not mix with the demo sessions.
    chart.resetForNewDevice()
    // Every session index is selected for data loading, the table and the chart. An empty session
    // list leaves all selections empty.
    val indices = deviceData.sessions.indices.toList()
    data.selectedSessionIndexesForLoad.clear()
    data.selectedSessionIndexesForLoad.addAll(indices)
    data.selectedTableSessionIndexes.clear()
    data.selectedTableSessionIndexes.addAll(indices)
    chart.selectedSessionIndexesForLoad.clear()
    chart.selectedSessionIndexesForLoad.addAll(indices)
    chart.selectAllSessionsOnNextState = true
    data.viewModel.updateData()
}
