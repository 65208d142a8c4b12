package com.garvimex.hid.deviceops

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.hid.ProtocolContract
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import java.time.Instant

/**
 * Device clock: the set-time request and parsing of the TIME_GET answer.
 *
 * Time on the wire is uint32 LE, seconds of the device epoch (see `com.garvimex.common.DeviceEpoch`).
 * - TIME_GET: request `[TIME_GET]`, answer `[TIME_GET, 0x00, t u32 LE]`.
 * - TIME_SET: request `[TIME_SET, (0x00 on Windows), offset=0, count=4, t u32 LE]` (like a write
 *   of a 4-byte block), the answer is only the header.
 */
object DeviceTimeOps {

    /** Request to set the device clock to the PC's current time. */
    fun buildTimeSetReport(isWindows: Boolean): List<Byte> {
        val seconds = instantToDeviceEpochSeconds(Instant.now())
        val out = ArrayList<Byte>(9)
        out += UsbCommands.TIME_SET.value
        if (isWindows) out += 0x00
        out += 0x00 // offset
        out += 0x04 // count
        for (i in 0 until 4) {
            out += ((seconds ushr (8 * i)) and 0xFF).toByte()
        }
        return out
    }

    /**
     * Time from the TIME_GET answer; null if the answer is empty (training mode), under 6 bytes
     * or not from TIME_GET.
     */
    fun parseTimeGetInstantOrNull(bytes: ByteArray): Instant? {
        val p = ProtocolContract.RESPONSE_HEADER_SIZE
        if (bytes.size < p + 4) return null
        if (bytes[0] != UsbCommands.TIME_GET.value) return null
        var seconds = 0L
        for (i in 0 until 4) {
            seconds = seconds or ((bytes[p + i].toLong() and 0xFF) shl (8 * i))
        }
        return deviceEpochSecondsToInstant(seconds)
    }

    /**
     * TIME_GET with a state update. While legacy normalization or the HID quiet window runs, no request
     * is sent. A good exchange resets the error streak; after repeated exchange errors (or
     * at once with [force]) HID restarts, at most once per 8 s.
     */
    fun readAndUpdate(env: DeviceTimeReadEnvironment, force: Boolean) {
        if (env.normalizeInProgress()) return
        val time = try {
            parseTimeGetInstantOrNull(env.perform())
        } catch (e: Exception) {
            AppLogger.debug("DeviceTime", "TIME_GET failed: ${e.message}")
            if (env.markTimeGetFailureAndNeedSelfHeal(force)) {
                AppLogger.warn("DeviceTime", "TIME_GET failing, self-heal: DeviceService.reset (force=$force)")
                env.resetDeviceService()
            }
            return
        }
        env.resetTimeGetFailureStreak()
        // An empty reply (training demo) leaves the shown time as it is.
        time?.let(env.setDeviceTime)
    }
}
