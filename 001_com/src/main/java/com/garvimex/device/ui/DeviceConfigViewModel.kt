package com.garvimex.device.ui

import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * ViewModel для экрана настроек устройства.
 * Владеет состоянием устройства.
 * Standalone-класс (не ViewModel) — управляет собственным Flow.
 */
class DeviceConfigViewModel(
    internal val gateway: DeviceGateway
) {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Seeded synchronously, so device has a value before the first combined emission.
     */
    internal val _device = MutableStateFlow(gateway.device)
    val device: StateFlow<Device?> = _device.asStateFlow()
    val isLoading: StateFlow<Boolean> = gateway.isLoadingState

    init {
        // Обновлять состояние устройства при любом изменении
        scope.launch {
            // combine waits until both flows have emitted once, then re-reads getDevice on every
            // emission. The emitted values are ignored.
            combine(gateway.dataFlow, gateway.isLoadingState) { _, _ ->
                gateway.device
            }.collect { _device.value = it }
        }
    }

    fun dispose() {
        // Stops the collection, so a discarded instance is no longer kept alive by the flows.
        scope.cancel()
    }
}
