package com.garvimex

import androidx.compose.runtime.State
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceManager

/** While the training demo is active, restores its presentation if no device or session data is shown. */
internal fun ensureTrainingDemoPresentation(
    manager: DeviceManager,
    dataFlow: State<DeviceData?>,
    trainingDemoActive: State<Boolean>,
    uiDevice: State<Device?>,
) {
    val appDeviceData = dataFlow.value
    if (!trainingDemoActive.value) return
    // A device whose data has no sessions counts as empty, so the demo presentation is still
    // restored.
    if (uiDevice.value == null || appDeviceData == null || appDeviceData.sessions.isEmpty()) {
        manager.ensureTrainingDemoPresentation()
    }
}
