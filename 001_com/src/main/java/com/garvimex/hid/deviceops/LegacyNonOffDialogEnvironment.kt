package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Зависимости ответа на диалог «прибор подключён не выключенным».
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
