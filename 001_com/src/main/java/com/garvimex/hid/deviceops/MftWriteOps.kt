/*
 * Builds the 256-byte session map image and writes it to the device. Each image starts with 0xFC,
 * keeps its entry count in byte 1 and ends with a Fletcher-16 checksum stored low byte first in
 * bytes 254 and 255. clearMft sends an image with no entries through the caller's perform
 * callback, one report per chunk. buildMft fills session entries and only returns the bytes;
 * sending them is left to the caller.
 */
package com.garvimex.hid.deviceops

import androidx.compose.runtime.internal.StabilityInferred
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.Checksum
import com.garvimex.hid.UsbCommands

/**
 * MFT: map of the recorded sessions in the device archive.
 */
@StabilityInferred(parameters = 1)
object MftWriteOps {

    const val MFT_SIZE = 256

    fun clearMft(
        windowsPad: Boolean,
        perform: (List<Byte>) -> Unit
    ) {
        val mft = ByteArray(MFT_SIZE)
        mft[0] = 0xFC.toByte()
        mft[1] = 0x00

        // The checksum is computed before the last two bytes are set, so those two bytes hold only
        // zeros while it runs.
        val crc = Checksum.fletcher16UsbLegacy(mft, 254)
        mft[254] = (crc and 0xFF).toByte()
        mft[255] = ((crc shr 8) and 0xFF).toByte()

        // Chunks start at offsets 0, 56, 112, 168 and 224, so the last chunk has 32 bytes.
        for (offset in 0 until MFT_SIZE step 56) {
            val count = minOf(56, MFT_SIZE - offset)
            val chunk = mft.copyOfRange(offset, offset + count)
            perform(makeWriteReport(UsbCommands.SET_MFT, count, offset, chunk, windowsPad))
        }
    }

    fun buildMft(sessions: List<SessionInfo>): ByteArray {
        val mft = ByteArray(MFT_SIZE)
        mft[0] = 0xFC.toByte()

        // At most 21 entries fit: 2 + 21 * 12 = 254, which ends just before the checksum bytes.
        val n = minOf(sessions.size, 21)
        mft[1] = n.toByte()

        // Each session entry is 12 bytes: start address, end address, start time
        var base = 2
        for (i in 0 until n) {
            val s = sessions[i]
            // With no ranges, both addresses are 0, so adrend becomes -1 and is written as FF FF
            // FF FF.
            val (adrbeg, adrendLast) = s.addressRanges.firstOrNull() ?: (0L to 0L)

            // The stored end is one less than the end of the last range, so a range ending at
            // 0x1000 stores 0x0FFF.
            val adrend = if (s.addressRanges.size <= 1) {
                adrendLast - 1
            } else {
                s.addressRanges.last().second - 1
            }

            val startSec = instantToDeviceEpochSeconds(s.startDateTime)

            writeUInt32LE(mft, base + 0, adrbeg)
            writeUInt32LE(mft, base + 4, adrend)
            writeUInt32LE(mft, base + 8, startSec)

            base += 12
        }

        val crc = Checksum.fletcher16UsbLegacy(mft, 254)
        mft[254] = (crc and 0xFF).toByte()
        mft[255] = ((crc shr 8) and 0xFF).toByte()

        return mft
    }

    private fun makeWriteReport(
        command: UsbCommands,
        count: Int,
        offset: Int,
        payload: ByteArray,
        windowsPad: Boolean
    ): kotlin.collections.List<Byte> {
        val ml = mutableListOf<Byte>()
        ml += command.value
        // The pad byte shifts offset, count and payload one position later in the report.
        if (windowsPad) ml += 0x00
        ml += offset.toByte()
        // Offset (at most 224) and count (at most 56) each fit in one byte.
        ml += count.toByte()
        ml += payload.toList()
        return ml.toList()
    }

    /**
     * Only the low 32 bits of value are kept.
     */
    private fun writeUInt32LE(dst: ByteArray, offset: Int, value: Long) {
        dst[offset + 0] = (value and 0xFF).toByte()
        dst[offset + 1] = ((value shr 8) and 0xFF).toByte()
        dst[offset + 2] = ((value shr 16) and 0xFF).toByte()
        dst[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }
}
