package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Dependencies for applying a session load result to the manager state.
 */
class SessionLoadApplyEnvironment(
    val currentDevice: () -> Device?,
    val priorData: () -> DeviceData?,
    val existingCatalog: () -> List<SessionInfo>,
    val hostSessionDataDeviceSerial: () -> Int?,
    val sessionLoadEnv: () -> SessionLoadEnvironment,
    val applyOutcome: (SessionLoadOutcome) -> Unit,
    val setLoading: (Boolean) -> Unit,
)
