package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionCatalogReadResult
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress

/**
 * Набор зависимостей, нужных для загрузки сессий с устройства.
 */
class SessionLoadEnvironment(
    val sessionOps: SessionLoadOps,
    val sessionCacheOps: SessionDataCacheOps,
    val onProgress: (LoadingProgress) -> Unit,
    val readSessionCatalog: (Device) -> SessionCatalogReadResult,
    val readSessionMeasurements: (
        targets: List<SessionInfo>,
        builder: DeviceData.Builder,
        onProgress: (sessionIndex: Int, sessionTotal: Int, bytesRead: Int, sessionTotalBytes: Int) -> Unit
    ) -> Unit,
    val readLastMeasure: (Device) -> LastMeasure?,
    val onAfterDataLoad: () -> Unit,
    val isCurrentDevice: (Device) -> Boolean
)
