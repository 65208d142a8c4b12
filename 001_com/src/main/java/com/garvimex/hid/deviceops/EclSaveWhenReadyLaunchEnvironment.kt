package com.garvimex.hid.deviceops

import java.io.File

/**
 * Dependencies for launching an .ecl save "when everything is loaded".
 */
class EclSaveWhenReadyLaunchEnvironment(
    val isDeviceAvailable: () -> Boolean,
    val isOnlineDevice: () -> Boolean,
    val runSaveBlocking: (File) -> Boolean,
    val whenReadyEnv: () -> EclSaveWhenReadyEnvironment,
)
