package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Dependencies for answering the "device connected while not turned off" dialog.
 */
class LegacyNonOffDialogEnvironment(
    val device: () -> Device?,
    val pending: () -> LegacyDeviceOps.LegacyNonOffDecision?,
    val isSaveFlowLocked: () -> Boolean,
    val onApplyKeepAll: () -> Unit,
    val onApplyDeleteAll: () -> Unit,
    val clearPendingDecision: () -> Unit,
    val getSessionsList: () -> Unit,
    val normalizeForSave: () -> Unit,
    val onReloadAfterSuccess: () -> Unit,
)
