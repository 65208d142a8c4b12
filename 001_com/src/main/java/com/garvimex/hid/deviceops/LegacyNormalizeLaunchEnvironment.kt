package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.LoadingProgress

/**
 * Dependencies for launching normalization: the "normalizing" flag, loading indicator, the process.
 */
class LegacyNormalizeLaunchEnvironment(
    val setLoadingProgress: (LoadingProgress) -> Unit,
    val isAlreadyNormalizing: () -> Boolean,
    val setNormalizeInProgress: (Boolean) -> Unit,
    val device: () -> Device?,
    val setLoadingFlag: (Boolean) -> Unit,
    val runNormalizationFlow: suspend () -> Unit,
)
