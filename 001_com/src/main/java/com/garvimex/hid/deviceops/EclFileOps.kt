package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * State of a device opened from an .ecl file (offline view) and the file name.
 */
class EclFileOps {

    private val _offlineDevice = MutableStateFlow<Device?>(null)
    val offlineDevice: StateFlow<Device?> = _offlineDevice

    private val _offlineEclFileName = MutableStateFlow<String?>(null)
    val offlineEclFileName: StateFlow<String?> = _offlineEclFileName

    internal var offlineDeviceValue: Device?
        get() = _offlineDevice.value
        set(value) { _offlineDevice.value = value }

    internal var offlineEclFileNameValue: String?
        get() = _offlineEclFileName.value
        set(value) { _offlineEclFileName.value = value }

    /**
     * Drops the offline device and its file name together.
     */
    fun clearOffline() {
        _offlineDevice.value = null
        _offlineEclFileName.value = null
    }
}
