package com.garvimex.device

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.hid.Checksum

/**
 * Check of the adjustment block (calibr) re-read after a config write.
 *
 * A block of length `n` (2PT 38, K 30, P 79 bytes) holds in its last two bytes
 * `Checksum.fletcher16UsbLegacy(block, n − 2)`, little-endian. Types without a block have nothing
 * to check: the result is always true.
 */
object LegacyAdjustVerify {

    /** [payload] is the block without the `[0, 0, size]` header. */
    fun calibrBlockCrcOk(type: DeviceType, payload: ByteArray): Boolean {
        val n = DeviceAdjust.calibrBlockSize(type)
        if (n == 0) return true
        if (payload.size < n) return false
        return storedCrc(payload, n) == Checksum.fletcher16UsbLegacy(payload, n - 2)
    }

    /** Check error text for the log and the user message. */
    fun describeCrcFailure(type: DeviceType, payload: ByteArray): String {
        val n = DeviceAdjust.calibrBlockSize(type)
        if (payload.size < n) {
            return I18n.deviceString(TrKey.ADJUST_BLOCK_SHORT_FMT, type.title, payload.size, n)
        }
        val stored = storedCrc(payload, n)
        val calc = Checksum.fletcher16UsbLegacy(payload, n - 2)
        return I18n.deviceString(TrKey.ADJUST_BLOCK_CRC_FMT, type.title, stored, calc)
    }

    private fun storedCrc(payload: ByteArray, n: Int): Int =
        (payload[n - 2].toInt() and 0xFF) or ((payload[n - 1].toInt() and 0xFF) shl 8)
}
