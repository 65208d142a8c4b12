/*
 * Exposes the gateway's data, loading, progress and session flows to the UI as they are, and runs
 * one cancellable loop that asks the instrument for device time every second. Callers start and
 * stop the loop, and call dispose when finished.
 */
package com.garvimex

import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ReportViewModel(private val gateway: DeviceGateway) {

    /**
     * Because of the SupervisorJob, a failure in the polling coroutine does not cancel this scope,
     * so polling can be launched again afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var deviceTimeJob: Job? = null

    val dataFlow: StateFlow<DeviceData?> = gateway.dataFlow
    val isLoadingState: StateFlow<Boolean> = gateway.isLoadingState
    val loadingProgress: StateFlow<LoadingProgress> = gateway.loadingProgress
    val sessionInfos: StateFlow<List<SessionInfo>> = gateway.sessions.sessionInfos
    val device: Device? get() = gateway.device

    /** Поллинг времени устройства раз в секунду. */
    fun startDeviceTimePolling() {
        // Cancelling first keeps at most one polling loop alive when start is called repeatedly.
        deviceTimeJob?.cancel()
        deviceTimeJob = scope.launch {
            while (isActive) {
                // The device is checked on every tick, so while none is connected the loop keeps
                // waiting without calling the instrument.
                if (gateway.device != null) gateway.instrument.getDeviceTime()
                delay(1_000)
            }
        }
    }

    fun stopDeviceTimePolling() {
        deviceTimeJob?.cancel()
        deviceTimeJob = null
    }

    fun dispose() {
        stopDeviceTimePolling()
    }
}
