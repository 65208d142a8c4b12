package com.garvimex.hid.deviceops

import java.io.File

/**
 * Зависимости сохранения .ecl после догрузки всех сессий.
 */
class EclSaveWhenReadyEnvironment(
    val isFullCache: () -> Boolean,
    val loadAllSessions: suspend () -> Unit,
    val saveEcl: (File) -> Boolean,
    val clearLoadingState: () -> Unit,
)
