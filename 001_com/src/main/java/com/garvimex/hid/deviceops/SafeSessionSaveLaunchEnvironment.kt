package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.LoadingProgress

/**
 * Dependencies for launching a safe save: lock, loading indicator and the save's own environment.
 */
class SafeSessionSaveLaunchEnvironment(
    val isSaveFlowLocked: () -> Boolean,
    val device: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val clearLoading: () -> Unit,
    val onProgress: (LoadingProgress) -> Unit,
    val saveEnv: SafeSessionSaveEnvironment,
)
