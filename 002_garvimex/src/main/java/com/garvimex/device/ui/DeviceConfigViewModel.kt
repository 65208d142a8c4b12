/*
 * Holds the current Device for a configuration screen. It starts from the gateway's device
 * snapshot and then mirrors the gateway's data flow into a read-only StateFlow. Collection runs on
 * the main dispatcher in a supervised scope created at construction, and it keeps running until
 * dispose cancels it.
 */
package com.garvimex.device.ui

import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class DeviceConfigViewModel(private val gateway: DeviceGateway) {

    private val viewModelScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _device = MutableStateFlow(gateway.device)
    val device: StateFlow<Device> = _device.asStateFlow()

    val isLoading: StateFlow<Boolean> = gateway.isLoadingState()

    init {
        viewModelScope.launch {
            // A change in the loading flag also re-publishes the latest device, but the flag's own
            // value is discarded here.
            combine(gateway.dataFlow, gateway.isLoadingState()) { dev, _ -> dev }
                .collect { dev -> _device.value = dev }
        }
    }

    fun dispose() {
        // Stops the collection, so a discarded instance is no longer kept alive by the flows.
        viewModelScope.cancel()
    }
}
