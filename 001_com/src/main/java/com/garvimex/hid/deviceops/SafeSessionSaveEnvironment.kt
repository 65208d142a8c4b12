package com.garvimex.hid.deviceops

import com.garvimex.hid.LoadingProgress

/**
 * Зависимости безопасного сохранения сессии: выключение прибора и перечитывание каталога.
 */
class SafeSessionSaveEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val clearPendingLegacyDecision: () -> Unit,
    val ensureDeviceOff: suspend () -> Boolean,
    val reloadCatalog: suspend () -> Unit,
    val deviceName: () -> String,
)
