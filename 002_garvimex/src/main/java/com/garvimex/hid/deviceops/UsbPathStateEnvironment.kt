package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

/**
 * State setters, accessors and callbacks for USB path state.
 */
class UsbPathStateEnvironment(
    val isTrainingDemoActive: () -> Boolean,
    val setPaths: (List<String>) -> Unit,
    val setActivePath: (String?) -> Unit,
    val activePathFromService: () -> String?,
    val setHints: (Map<String, String>) -> Unit,
    val hints: () -> Map<String, String>,
    val updateHint: (String, String) -> Unit,
    val setStatuses: (Map<String, DeviceStatus>) -> Unit,
    val statuses: () -> Map<String, DeviceStatus>,
    val updateStatus: (String, DeviceStatus) -> Unit,
    val setSessionCounts: (Map<String, Int>) -> Unit,
    val sessionCounts: () -> Map<String, Int>,
    val updateSessionCount: (String, Int) -> Unit,
    val requestIdentityProbe: (List<String>) -> Unit,
)
