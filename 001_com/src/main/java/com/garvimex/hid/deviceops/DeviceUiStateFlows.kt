package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Derived flows for the UI: which device to show and whether it is opened from an .ecl file.
 */
object DeviceUiStateFlows {
    /**
     * The connected device wins over the offline one. The revision takes part in the combine so a
     * bump re-evaluates the value for the same device.
     */
    fun uiDevice(
        scope: CoroutineScope,
        connectedDevice: StateFlow<Device?>,
        offlineDevice: StateFlow<Device?>,
        revision: StateFlow<Long>,
    ): StateFlow<Device?> =
        combine(connectedDevice, offlineDevice, revision) { connected, offline, _ ->
            connected ?: offline
        }.stateIn(scope, SharingStarted.Eagerly, connectedDevice.value ?: offlineDevice.value)

    /** True only while no device is connected and an offline device is open. */
    fun isOfflineFromEclFile(
        scope: CoroutineScope,
        connectedDevice: StateFlow<Device?>,
        offlineDevice: StateFlow<Device?>,
    ): StateFlow<Boolean> =
        combine(connectedDevice, offlineDevice) { connected, offline ->
            connected == null && offline != null
        }.stateIn(scope, SharingStarted.Eagerly, connectedDevice.value == null && offlineDevice.value != null)
}
