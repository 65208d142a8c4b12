/*
 * Reads a device's identity over a given USB path by sending type, serial-number and status
 * reports, then reading the MFT in chunks to count sessions. The results become a label, a status
 * and a session count. A shared mutex runs one probe at a time, and each probe runs on the IO
 * dispatcher. Any failure is logged and gives null. enrichMissing probes a list of paths and
 * passes each result to caller-supplied callbacks.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.getCurrentPlatform
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.DeviceService
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.min

/** Reads the identity of a device on a USB path; probes run one at a time under a mutex. */
object UsbPathIdentityProbe {
    private val mutex = Mutex()
    private const val MFT_MAX_SIZE = 256

    suspend fun probe(path: String): UsbPathIdentity? = mutex.withLock {
        withContext(Dispatchers.IO) {
            try {
                // The builder is created from the type report first, so serial and status are
                // parsed into it afterwards and its peeked type can drive the MFT read.
                val typeBuilder = Device.Builder(
                    DeviceService.performReportOnPath(path, HidReportOps.makeReport(UsbCommands.GET_DEVICE_TYPE)),
                )
                typeBuilder.parseSerialNumber(
                    DeviceService.performReportOnPath(path, HidReportOps.makeReport(UsbCommands.GET_SERIAL_NUMBER)),
                )
                typeBuilder.parseStatus(
                    DeviceService.performReportOnPath(path, HidReportOps.makeReport(UsbCommands.GET_STATUS)),
                )
                val sessionsCount = readSessionsCountOnPath(path, typeBuilder.peekedDeviceType())

                UsbPathIdentity(
                    label = "${typeBuilder.peekedTypeTitle()} · SN ${typeBuilder.peekedSerialNumber()}",
                    status = typeBuilder.peekedStatus(),
                    sessionsCount = sessionsCount,
                )
            } catch (e: Throwable) {
                AppLogger.debug("USB", "identity probe failed for $path: ${e.message}")
                null
            }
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
        paths.forEach { path ->
            val hasHint = !currentHints[path].isNullOrBlank()
            // A path that already has a hint is skipped without probing unless refreshAllStatuses
            // is set.
            if (hasHint && !refreshAllStatuses) return@forEach

            val identity = probe(path) ?: return@forEach
            // Existing hints are kept, while status and session count are replaced whenever the
            // probe succeeds.
            if (!hasHint) {
                updateHint(path, identity.label)
            }
            updateStatus(path, identity.status)
            updateSessionsCount(path, identity.sessionsCount)
        }
    }

    /** Чтение MFT на пути для подсчёта сессий. */
    internal fun readSessionsCountOnPath(path: String, deviceType: DeviceType): Int {
        val pad = HidReportOps.windowsPad(getCurrentPlatform())
        val session = SessionInfo.Builder(deviceType, bytesPerChunk = 1)
        var currentSize = 0
        var sizeExpected = MFT_MAX_SIZE
        while (currentSize < sizeExpected) {
            // Chunks are at most 56 bytes. With 256 expected, the offsets are 0, 56, 112, 168 and
            // 224, and the last chunk is 32 bytes.
            val packageSize = min(sizeExpected - currentSize, 56)
            val newData = DeviceService.performReportOnPath(
                path,
                HidReportOps.makeReport(CMD = UsbCommands.GET_MFT, SIZE = packageSize, OFFSET = currentSize, pad = pad),
            )
            session.parseInfos(newData)
            if (session.filled) break
            currentSize += packageSize
            // After each chunk the target narrows to the device's reported size, capped at 256.
            // For example, 100 makes the second read 44 bytes at offset 56.
            sizeExpected = min(MFT_MAX_SIZE, session.rawSizeExpected)
        }
        return try {
            // If the loop ended before the builder was filled, or the build throws, the count is
            // 0.
            if (session.filled) session.build().size else 0
        } catch (_: Throwable) {
            0
        }
    }
}
