package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.LoadingProgress

/**
 * Dependencies for launching the device error reset: normalization flag, loading indicator,
 * the reset itself and re-reading the device after it.
 */
class LegacyMrYesLaunchEnvironment(
    val setLoadingProgress: (LoadingProgress) -> Unit,
    val getLegacyNormalizeInProgress: () -> Boolean,
    val setLegacyNormalizeInProgress: (Boolean) -> Unit,
    val getDevice: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val legacyMainFormSaveMrYes: suspend () -> String,
    val refreshDeviceInfoAfterSave: suspend () -> Unit,
)
