/*
 * Bundles, as caller-supplied lambdas, the report I/O, device publishing, path updates, mode flags
 * and session loaders that an operation needs. Both session loaders are suspend functions, so they
 * must run in a coroutine.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.UsbCommands

class DeviceFullInfoEnvironment(
    val performReport: (List<Byte>) -> ByteArray,
    val makeReport: (UsbCommands) -> List<Byte>,
    val makeReportWithOffset: (UsbCommands, Int, Int) -> List<Byte>,
    val readAdjustPayload: () -> ByteArray,
    val setDevice: (Device?) -> Unit,
    val activeHidPath: () -> String?,
    val updateUsbPathHint: (String, String) -> Unit,
    val updateUsbPathStatus: (String, DeviceStatus) -> Unit,
    val isNormalizeInProgress: () -> Boolean,
    val isLegacyAutoNormalizeSuppressed: () -> Boolean,
    val userChoseKeepSessions: () -> Boolean,
    val pendingLegacyNonOffDecision: () -> LegacyDeviceOps.LegacyNonOffDecision?,
    val setPendingLegacyNonOffDecision: (LegacyDeviceOps.LegacyNonOffDecision?) -> Unit,
    val loadSessionsWithData: suspend () -> Unit,
    val loadSessionsCatalogOnly: suspend () -> Unit,
    val syncViolationThresholds: () -> Unit,
    val refreshHazardLatch: () -> Unit,
    val clearLoadingState: () -> Unit,
    val requestOnlineAutoStart: () -> Unit = {},
    val isTrainingDemoActive: () -> Boolean = { false },
)
