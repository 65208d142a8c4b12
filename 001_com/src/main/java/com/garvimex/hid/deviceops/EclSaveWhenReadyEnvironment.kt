package com.garvimex.hid.deviceops

import java.io.File

/**
 * Dependencies for saving .ecl after all sessions are loaded.
 */
class EclSaveWhenReadyEnvironment(
    val isFullCache: () -> Boolean,
    val loadAllSessions: suspend () -> Unit,
    val saveEcl: (File) -> Boolean,
    val clearLoadingState: () -> Unit,
)
