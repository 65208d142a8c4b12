/*
 * Groups in one data class, with read-only fields, the state of a connected or offline device: its
 * data and stored sessions, the last measure and device time, the known USB paths with hints and
 * the active one, and the online monitoring phase with its history.
 */
package com.garvimex.training

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.OnlineHistoryPoint
import com.garvimex.hid.OnlineMonitoringPhase
import java.time.Instant

/**
 * As a data class it gets value equality and copy(), so a changed state is built by copying with
 * new field values, since no field can be reassigned.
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
    val monitoringEnabled: Boolean,
    val ownerHidPath: String?,
    val monitoringPhase: OnlineMonitoringPhase,
    val onlineHistory: List<OnlineHistoryPoint>,
    /** Интерфейс на паузе, устройство остаётся включённым. */
    val uiPausedWithDeviceOn: Boolean,
    /** Последний СТОП прошёл с записью на устройство. */
    val lastStopSavedToDevice: Boolean,
)
