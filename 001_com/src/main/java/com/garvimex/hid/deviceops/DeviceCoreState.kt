/*
 * Holds the shared, mutable state of the connected device, using StateFlows for observers and
 * plain fields for bookkeeping. Nothing here links data to dataFlow or isLoading to
 * isLoadingState, so each pair must be updated separately.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.LoadingProgress
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DeviceCoreState {
    private val _connectedDevice = MutableStateFlow<Device?>(null)
    private val _devicePresentationRevision = MutableStateFlow(0L)

    val connectedDevice: StateFlow<Device?> = _connectedDevice
    val devicePresentationRevision: StateFlow<Long> = _devicePresentationRevision

    /**
     * Reads and writes pass straight through to the flow, so each assignment reaches
     * connectedDevice collectors.
     */
    var device: Device?
        get() = _connectedDevice.value
        set(value) {
            _connectedDevice.value = value
        }
    /**
     * StateFlow drops equal values, so a counter that keeps rising lets every call reach
     * collectors.
     */
    fun bumpDevicePresentationRevision() {
        _devicePresentationRevision.value += 1
    }

    var data: DeviceData? = null
    val dataFlow = MutableStateFlow<DeviceData?>(null)
    var dataBuilder: DeviceData.Builder? = null
    var isLoading: Boolean = false
    val isLoadingState = MutableStateFlow(false)
    val loadingProgress = MutableStateFlow(LoadingProgress())
    val lastMeasure = MutableStateFlow<LastMeasure?>(null)
    val deviceTime = MutableStateFlow<Instant?>(null)
    var hostSessionDataDeviceSerial: Int? = null
}
