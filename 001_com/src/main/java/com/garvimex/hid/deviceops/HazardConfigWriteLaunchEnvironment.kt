package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Dependencies for launching a threshold write: device, loading indicator and two write variants.
 */
class HazardConfigWriteLaunchEnvironment(
    val requireDevice: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val setLastError: (String?) -> Unit,
    val writeLatchOnly: suspend () -> Boolean,
    val writeFullSession: suspend () -> Boolean,
)
