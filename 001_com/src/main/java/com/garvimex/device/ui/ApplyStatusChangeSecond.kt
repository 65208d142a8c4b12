package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceStatus

/**
 * Операция «перейти на этап [target]»: делегирование в [applyStatusChange]
 * с переданными стейтами прогресса и ошибки.
 */
internal suspend fun applyStatusChangeSecond(
    manager: DeviceGateway,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
    target: DeviceStatus,
) {
    // This body is the same as applyStatusChangeFirst's, so a change meant for both must be made
    // in each.
    applyStatusChange(
        manager,
        msgErr,
        statusApplyInProgress,
        statusChangeError,
        target,
    )
}
