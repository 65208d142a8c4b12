package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceStatus

/**
 * Операция «перейти на этап [target]»: делегирование в [applyStatusChange]
 * с переданными стейтами прогресса и ошибки.
 */
internal suspend fun applyStatusChangeFirst(
    manager: DeviceGateway,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
    target: DeviceStatus,
) {
    // Every argument is passed through unchanged, so progress, error text and failure behaviour
    // all come from applyStatusChange.
    applyStatusChange(
        manager,
        msgErr,
        statusApplyInProgress,
        statusChangeError,
        target,
    )
}
