package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Dependencies for a one-off read of all device sessions into a separate data snapshot.
 */
class SessionSnapshotEnvironment(
    val readSessionInfos: (Device) -> List<SessionInfo>,
    val makeBuilder: (Device, List<SessionInfo>) -> DeviceData.Builder,
    val setBuilder: (List<SessionInfo>, DeviceData.Builder) -> Unit,
    val readBuilder: () -> DeviceData?,
    val clearBuilder: () -> Unit,
)
