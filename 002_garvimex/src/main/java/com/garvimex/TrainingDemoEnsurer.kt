/*
 * Requests the demo training presentation from the manager when the demo flag is on but there is
 * no UI device, no data, or data without sessions.
 */
package com.garvimex

import androidx.compose.runtime.State

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceManager

/**
 * Включает показ демо‑тренировки, если демо активно, а устройства или сеансов для показа нет.
 */
internal class TrainingDemoEnsurer(
    private val manager: DeviceManager,
    private val dataFlow: State<DeviceData?>,
    private val trainingDemoActive: State<Boolean>,
    private val uiDevice: State<Device?>
) {
    /**
     * The State values are read at call time, so each run decides from the latest snapshot.
     */
    fun run() {
        val d = dataFlow.value
        val demoOn = trainingDemoActive.value
        val ui = uiDevice.value
        val needDemo = demoOn && (ui == null || d == null || d.sessions.isEmpty())
        if (needDemo) {
            manager.ensureTrainingDemoPresentation()
        }
    }
}
