/*
 * Exposes the gateway's online-monitoring state to the UI as StateFlows and keeps its own copy of
 * the current device. Most properties pass gateway flows straight through; only device is owned
 * here. The init block refreshes device whenever any of five gateway flows emits, and stops
 * polling when the device disappears while monitoring is enabled outside demo mode. dispose must
 * be called when the instance is discarded.
 */
package com.garvimex

import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.OnlineHistoryPoint
import com.garvimex.hid.OnlineMonitoringPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class OnlineViewModel(private val gateway: DeviceGateway) {
    /**
     * Main dispatcher keeps writes to _device on the main thread; with SupervisorJob, a failing
     * child does not cancel the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Seeded from gateway.device so observers have a value before the combine below first emits.
     */
    private val _device = MutableStateFlow<Device?>(gateway.device)
    val device: StateFlow<Device?> = _device.asStateFlow()
    
    val isRunning: StateFlow<Boolean> = gateway.onlineMonitoringActiveForActiveDevice

    val monitoringPhase: StateFlow<OnlineMonitoringPhase> = gateway.online.onlineMonitoringPhase
    val pollInterval: StateFlow<Int> = gateway.online.onlinePollIntervalSec
    val historyPoints: StateFlow<List<OnlineHistoryPoint>> = gateway.online.onlineHistory
    val lastMeasure: StateFlow<LastMeasure> = gateway.lastMeasure

    init {
        scope.launch {
            // The combined values are ignored: each emission only triggers a fresh read of
            // gateway.device. combine waits until every source has emitted once.
            combine(
                gateway.dataFlow,
                gateway.lastMeasure,
                gateway.online.onlineMonitoringPhase,
                gateway.onlineMonitoringActiveForActiveDevice,
                gateway.trainingDemoIsActive,
            ) { _, _, _, _, _ ->
                gateway.device
            }.collect {
                // Устройство пропало при включённом мониторинге (не в демо-режиме) — останавливаем опрос.
                if (it == null && gateway.online.onlineMonitoringEnabled.value && !gateway.trainingDemoIsActive.value) {
                    gateway.online.stopOnlineMonitoring(false, deviceLost = true)
                }
                // Assigned after the stop call, so observers see null only once polling has been
                // told to stop.
                _device.value = it
            }
        }
    }

    fun dispose() {
        // Stops the collection, so a discarded instance is no longer kept alive by the flows.
        scope.cancel()
    }
}
