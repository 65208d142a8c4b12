/*
 * Identifies the device behind a raw HID path by sending device-type, serial-number and status
 * reports, then reading the MFT in chunks to count sessions, and packs the result into a label, a
 * status and a session count. Every probe holds one shared mutex and runs on the IO dispatcher,
 * and any failure is logged and becomes null. enrichMissing walks a path list, probes the paths
 * that need it, and passes each result back through the caller's callbacks.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.DeviceService
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Reads device type / serial / sessions for a raw HID path without DI or state mutation. */
internal object UsbPathIdentityProbe {
    /**
     * Shared by every call to probe, so the report exchanges of two probes never interleave, even
     * when they target different paths.
     */
    private val mutex = Mutex()
    private const val MFT_MAX_SIZE = 256

    suspend fun probe(path: String): UsbPathIdentity? =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // An exception from any report or parse step is caught here, logged at debug
                // level, and turned into a null result.
                runCatching {
                    val typeRx = DeviceService.performReportOnPath(path, HidReportOps.makeReport(UsbCommands.GET_DEVICE_TYPE))
                    val deviceBuilder = Device.Builder(typeRx)
                    deviceBuilder.parseSerialNumber(
                        DeviceService.performReportOnPath(path, HidReportOps.makeReport(UsbCommands.GET_SERIAL_NUMBER)),
                    )
                    deviceBuilder.parseStatus(
                        DeviceService.performReportOnPath(path, HidReportOps.makeReport(UsbCommands.GET_STATUS)),
                    )
                    // The MFT read needs the device type parsed from the first reply, so it has to
                    // run after the type report.
                    val sessionsCount = readSessionsCountOnPath(path, deviceBuilder.peekedDeviceType())
                    UsbPathIdentity(
                        label = "${deviceBuilder.peekedTypeTitle()} · SN ${deviceBuilder.peekedSerialNumber()}",
                        status = deviceBuilder.peekedStatus(),
                        sessionsCount = sessionsCount,
                    )
                }.onFailure { e ->
                    AppLogger.debug("USB", "identity probe failed for $path: ${e.message}")
                }.getOrNull()
            }
        }

    suspend fun enrichMissing(
        paths: List<String>,
        currentHints: Map<String, String>,
        refreshAllStatuses: Boolean = true,
        updateHint: (String, String) -> Unit,
        updateStatus: (String, DeviceStatus) -> Unit,
        updateSessionsCount: (String, Int) -> Unit,
    ) {
        for (path in paths) {
            // A path with a missing or blank hint is always probed. A path that already has a hint
            // is skipped without probing when refreshAllStatuses is false. If the probe fails, no
            // callback runs for that path.
            val needHint = currentHints[path].isNullOrBlank()
            if (!needHint && !refreshAllStatuses) continue
            val identity = probe(path) ?: continue
            if (needHint) {
                updateHint(path, identity.label)
            }
            updateStatus(path, identity.status)
            updateSessionsCount(path, identity.sessionsCount)
        }
    }

    private fun readSessionsCountOnPath(
        path: String,
        deviceType: DeviceType,
    ): Int {
        val windowsPad = HidReportOps.windowsPad(currentPlatform)
        val sessionBuilder = SessionInfo.Builder(deviceType, 1)
        // The read starts by assuming the 256-byte maximum, then shrinks to the size the builder
        // reports, capped at 256. For example, an expected size of 100 gives a 56-byte chunk at
        // offset 0, then 44 bytes at offset 56, and the loop stops at offset 100. It ends earlier
        // once the builder is filled.
        var totalSize = MFT_MAX_SIZE
        var offset = 0
        while (offset < totalSize) {
            // Reports carry at most 56 bytes of the MFT per request
            val chunkSize = minOf(totalSize - offset, 56)
            val chunkRx =
                DeviceService.performReportOnPath(
                    path,
                    HidReportOps.makeReport(UsbCommands.GET_MFT, chunkSize, offset, windowsPad = windowsPad),
                )
            sessionBuilder.parseInfos(chunkRx)
            if (sessionBuilder.filled) break
            totalSize = minOf(MFT_MAX_SIZE, sessionBuilder.rawSizeExpected)
            offset += chunkSize
        }
        // An unfilled builder or a failing build yields 0 sessions instead of failing the whole
        // probe.
        return runCatching {
            if (sessionBuilder.filled) sessionBuilder.build().size else 0
        }.getOrDefault(0)
    }
}
