package com.garvimex.training

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.OnlineHistoryPoint
import com.garvimex.hid.OnlineMonitoringPhase
import java.time.Instant

/**
 * Снимок состояния демо и внешних потоков (USB) для UI.
 */
data class TrainingDemoSnapshot(
    val connectedDevice: Device?,
    val offlineDevice: Device?,
    val offlineEclFileName: String?,
    val data: DeviceData?,
    val sessionInfos: List<SessionInfo>,
    val sessionsCount: Int,
    val lastMeasure: LastMeasure?,
    val deviceTime: Instant?,
    val hostSessionDataDeviceSerial: Int?,
    val usbPaths: List<String>,
    val activeUsbPath: String?,
    val usbHints: Map<String, String>,
    val usbStatuses: Map<String, DeviceStatus>,
    val usbSessionCounts: Map<String, Int>,
    val monitoringEnabled: Boolean,
    val ownerHidPath: String?,
    val monitoringPhase: OnlineMonitoringPhase,
    val onlineHistory: List<OnlineHistoryPoint>,
    val uiPaused: Boolean,
    val uiPausedWithDeviceOn: Boolean,
    val lastStopSavedToDevice: Boolean,
)
