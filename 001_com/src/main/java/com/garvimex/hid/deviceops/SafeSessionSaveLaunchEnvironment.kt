package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.LoadingProgress

/**
 * Зависимости запуска безопасного сохранения: блокировка, индикатор загрузки и окружение самого сохранения.
 */
class SafeSessionSaveLaunchEnvironment(
    val isSaveFlowLocked: () -> Boolean,
    val device: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val clearLoading: () -> Unit,
    val onProgress: (LoadingProgress) -> Unit,
    val saveEnv: SafeSessionSaveEnvironment,
)
