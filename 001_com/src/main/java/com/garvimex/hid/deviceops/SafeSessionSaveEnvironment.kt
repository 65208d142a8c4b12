package com.garvimex.hid.deviceops

import com.garvimex.hid.LoadingProgress

/**
 * Dependencies of a safe session save: turning the device off and re-reading the catalog.
 */
class SafeSessionSaveEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val clearPendingLegacyDecision: () -> Unit,
    val ensureDeviceOff: suspend () -> Boolean,
    val reloadCatalog: suspend () -> Unit,
    val deviceName: () -> String,
)
