package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Зависимости разового чтения всех сессий прибора в отдельный снимок данных.
 */
class SessionSnapshotEnvironment(
    val readSessionInfos: (Device) -> List<SessionInfo>,
    val makeBuilder: (Device, List<SessionInfo>) -> DeviceData.Builder,
    val setBuilder: (List<SessionInfo>, DeviceData.Builder) -> Unit,
    val readBuilder: () -> DeviceData?,
    val clearBuilder: () -> Unit,
)
