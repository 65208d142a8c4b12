package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress

/**
 * Dependencies of the device error reset (saving the old program's main form with the answer "Yes").
 */
class LegacyMrYesEnvironment(
    val setLoadingProgress: (LoadingProgress) -> Unit,
    val isConfigWriteAllowed: () -> Boolean,
    val currentDevice: () -> Device?,
    val setLastConfigWriteError: (String?) -> Unit,
    val getLastConfigWriteError: () -> String?,
    val readDeviceStatus: () -> DeviceStatus,
    val sendLegacyOffReport: () -> Unit,
    val clearMftLikeLegacy: () -> Unit,
    val readSessionInfos: (Device) -> List<SessionInfo>,
    val setSessionCatalog: (List<SessionInfo>) -> Unit,
    val clearSessionDataCaches: () -> Unit,
    val writeConfigSuspend: suspend () -> Boolean,
    val setDeviceTimeBlocking: () -> Unit,
    val extendOptionalHidReadsQuiet: (Long) -> Unit,
    val suppressLegacyAutoNormalize: (Long) -> Unit,
    val resetDeviceHidBlocking: () -> Unit,
    val getFullInfoSuspend: suspend () -> Unit,
    val reloadSessionsAfterResetImpl: suspend () -> Unit,
    val sendOffReportAfterReload: () -> Unit,
    val awaitStableConnectionPostReset: suspend (phase: String) -> DeviceStatus?,
)
