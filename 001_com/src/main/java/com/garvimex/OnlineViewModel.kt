/*
 * Keeps a local snapshot of the gateway's active device in step with the gateway and stops online
 * monitoring when that device disappears. Most exposed flows are passed straight through from the
 * gateway; only device is held here. A coroutine started at construction combines five gateway
 * flows purely as change signals, re-reads gateway.device on each emission and stores it. dispose
 * should be called to end that coroutine.
 */
package com.garvimex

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

class OnlineViewModel(
    private val gateway: DeviceGateway
) {
    /**
     * The Main dispatcher keeps the collection and the _device writes on the main thread;
     * SupervisorJob stops one failing child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Seeded at construction so device has a value before the first combined emission arrives.
     */
    private val _device = MutableStateFlow(gateway.device)
    val device: StateFlow<Device?> = _device.asStateFlow()
    val isRunning: StateFlow<Boolean> = gateway.onlineMonitoringActiveForActiveDevice
    val monitoringPhase = gateway.online.onlineMonitoringPhase
    val pollInterval = gateway.online.onlinePollIntervalSec
    val historyPoints = gateway.online.onlineHistory
    val lastMeasure = gateway.lastMeasure

    init {
        scope.launch {
            // combine emits only after every one of the five flows has emitted once, and the
            // lambda ignores their values, so any change just prompts a fresh read of
            // gateway.device.
            combine(
                gateway.dataFlow,
                gateway.lastMeasure,
                gateway.online.onlineMonitoringPhase,
                gateway.onlineMonitoringActiveForActiveDevice,
                gateway.trainingDemoIsActive
            ) { _, _, _, _, _ ->
                gateway.device
            }.collect { dev ->
                // The active device is gone: stop monitoring unless the training demo is running
                if (dev == null &&
                    gateway.online.onlineMonitoringEnabled.value &&
                    !gateway.trainingDemoIsActive.value
                ) {
                    gateway.online.stopOnlineMonitoring(false, passiveStop = true)
                }
                _device.value = dev
            }
        }
    }

    fun dispose() {
        // Stops the collection, so a discarded instance is no longer kept alive by the flows.
        scope.cancel()
    }
}
