package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.deviceops.SessionLoadEnvironment
import com.garvimex.logging.AppLogger

internal fun DeviceManager.publishDevicePresentationChanged() {
    // The revision is bumped before the early returns, so it changes even when no device or active
    // HID path exists and the hint and status are left untouched.
    core.bumpDevicePresentationRevision()
    val dev = device ?: return
    val hid = DeviceService.activeHidPath ?: return
    // A blank or whitespace-only name falls back to the device type title.
    val label = dev.name.trim().ifEmpty { dev.typeTitle }
    usbHostState.updateHint(hid, "$label · SN ${dev.serialNumber}")
    usbHostState.updateStatus(hid, dev.status)
}

fun DeviceManager.trainingDemoActive(): Boolean = trainingDemo.isActive.value

internal fun DeviceManager.sessionLoadEnv(): SessionLoadEnvironment = SessionLoadEnvironment(
    sessionOps = sessionOps,
    sessionCacheOps = sessionCacheOps,
    emitLoadingProgress = { p -> _loadingProgress.value = p },
    readSessionCatalog = {
        instrument.readSessionCatalog(it)
    },
    readSessionMeasurements = { sessions, builder, onProgress ->
        val isWindows = currentPlatform == Platform.WINDOWS
        sessionHidReadOps.readSessionMeasurements(
            sessions,
            builder.deviceAdjust,
            isWindows,
            { transport.performReportFast(it) },
            builder,
            onProgress,
        )
    },
    fetchLastMeasureForSessions = { d ->
        runCatching {
            // Any failure of the last-measure request is logged and turned into null rather than
            // thrown out of this lambda.
            LastMeasure.makeWith(
                d,
                instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST)),
            )
        }.getOrElse { e ->
            AppLogger.warn("Measure", "GET_MEASURE_LAST (after session catalog)", e)
            null
        }
    },
    afterSessionsLoaded = {
        hazard.syncViolationThresholdsFromDeviceConfig()
        hazard.refreshHazardLatchAlert()
    },
    canRetryFactoryWithRegistryDevice = { factoryDevice ->
        device === factoryDevice && !trainingDemoActive()
    },
)
