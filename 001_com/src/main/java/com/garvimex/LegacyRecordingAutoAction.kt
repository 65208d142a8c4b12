/*
 * Triggers the legacy recording on-connect auto action only while a legacy non-off decision is
 * pending and the training demo is inactive.
 */
package com.garvimex

import androidx.compose.runtime.State
import com.garvimex.common.applyLegacyRecordingOnConnectAutoAction
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.deviceops.LegacyDeviceOps

internal fun applyLegacyRecordingAutoAction(
    manager: DeviceManager,
    pendingDecision: State<LegacyDeviceOps.LegacyNonOffDecision?>,
    trainingDemoActive: State<Boolean>,
) {
    if (pendingDecision.value != null && !trainingDemoActive.value) {
        applyLegacyRecordingOnConnectAutoAction(manager.legacy)
    }
}
