package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress

/**
 * Dependencies for writing violation thresholds to the device (with or without clearing sessions).
 */
class HazardConfigWriteEnvironment(
    val setLoadingProgress: (LoadingProgress) -> Unit,
    val isConfigWriteAllowed: () -> Boolean,
    val setLastConfigWriteError: (String?) -> Unit,
    val getDevice: () -> Device?,
    val ensureDeviceOffForDataCatalogWrite: suspend () -> Unit,
    val clearMftLikeLegacy: () -> Unit,
    val clearHostMeasurementCaches: () -> Unit,
    val readSessionInfos: (Device) -> List<SessionInfo>,
    val setSessionCatalog: (List<SessionInfo>) -> Unit,
    val writeConfig: () -> Boolean,
    val refreshHazardLatchAlert: () -> Unit,
)
