package com.garvimex.hid.deviceops

import java.io.File

/**
 * Зависимости запуска сохранения .ecl «когда всё загружено».
 */
class EclSaveWhenReadyLaunchEnvironment(
    val isDeviceAvailable: () -> Boolean,
    val isOnlineDevice: () -> Boolean,
    val runSaveBlocking: (File) -> Boolean,
    val whenReadyEnv: () -> EclSaveWhenReadyEnvironment,
)
