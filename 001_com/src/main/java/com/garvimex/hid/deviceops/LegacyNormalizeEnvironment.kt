package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress

/**
 * Dependencies of device normalization "as saving in the old program".
 */
class LegacyNormalizeEnvironment(
    val setLoadingProgress: (LoadingProgress) -> Unit,
    val device: () -> Device?,
    val getStatus: () -> DeviceStatus,
    val setOff: () -> Unit,
    val updateDeviceStatus: (Device, DeviceStatus) -> Unit,
    val clearMft: () -> Unit,
    val eraseFlash: () -> Unit,
    val clearJournals: () -> Unit,
    val writeConfig: () -> Boolean,
    val lastConfigWriteError: () -> String?,
    val setDeviceTimeBlocking: () -> Unit,
    val resetDeviceHidBlocking: () -> Unit,
)
