package com.garvimex

import androidx.compose.runtime.State

import com.garvimex.common.applyLegacyRecordingOnConnectAutoAction
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.deviceops.LegacyDeviceOps

/** Applies the legacy recording-on-connect auto action while a non-OFF decision is pending. */
internal suspend fun legacyAutoAction(
    manager: DeviceManager,
    pendingDecision: State<LegacyDeviceOps.LegacyNonOffDecision?>,
) {
    // A null value means no decision is pending, so nothing is applied.
    if (pendingDecision.value != null) {
        applyLegacyRecordingOnConnectAutoAction(manager.legacy)
    }
}
