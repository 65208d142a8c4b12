package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.logging.AppLogger
import com.garvimex.reports.EclPhysicalToRawEncoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Writes an .ecl file in the old program's format, which [com.garvimex.reports.EclImporter] reads:
 * type, subtype, serial number, firmware, exid, parameter block, MFT (256 bytes),
 * sessions (raw ADC codes), CRC32 and a marker.
 */
object EclSaveOps {

    /** The file ends with this value as a little-endian Int32, right after the CRC32. */
    private const val UNIQUE_MARKER = 14121988

    /** The MFT holds at most 21 entries, so no more sessions than that are written. */
    private const val MAX_SESSIONS = 21

    private const val LG2_K = 4

    fun saveConfig(env: EclSaveEnvironment, file: File): Boolean {
        // Without a connected or offline device there is nothing to save.
        val device = env.resolveDevice() ?: return false
        return try {
            var data = env.getDataSnapshot()
            // A connected device without loaded data is read in full first; an offline device is
            // saved with whatever its file provided.
            if (data == null && env.isOnlineDevice()) {
                data = env.readAllDataSnapshot(device)
                env.setDataSnapshot(data)
            }
            file.writeBytes(buildEclBytes(device, data, env.buildFileCtrlPayload(device)))
            true
        } catch (e: Exception) {
            AppLogger.error("EclConfig", "saveEclConfig failed: ${file.name}", e)
            false
        }
    }

    private fun buildEclBytes(device: Device, data: DeviceData?, fileCtrlPayload: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val typeInt = device.type.typeByte.toInt() and 0xFF
        val stype = device.flags.legacyFileSubtypeByte
        out.write(typeInt)
        out.write(stype.toInt() and 0xFF)
        out.writeInt32(device.serialNumber)
        out.write(device.eclFirmwareFourBytes(), 0, 4)
        // The two exid bytes, low byte first, are written only when bit 3 of the subtype is set and
        // the type is not 4, the same condition the importer reads them under.
        if (typeInt != LG2_K && (stype.toInt() shr 3 and 1) == 1) {
            val exid = device.flags.legacyFileExidShort.toInt()
            out.write(exid and 0xFF)
            out.write(exid shr 8 and 0xFF)
        }
        out.write(fileCtrlPayload)

        val sessions = data?.sessions.orEmpty().take(MAX_SESSIONS)
        out.write(MftWriteOps.buildMft(sessions))
        // The importer also accepts a file without the calibration block after the MFT. It is not
        // written here: DeviceAdjust keeps its raw block private, so there is nothing to copy.

        out.writeInt32(sessions.size)
        sessions.forEach { session ->
            val channels = data?.data?.get(session).orEmpty()
            // Only the parsed samples are written; a session without data gets an empty payload.
            val measuresCount = channels.minOfOrNull { it.size } ?: 0
            val payload = if (channels.isEmpty()) {
                ByteArray(0)
            } else {
                EclPhysicalToRawEncoder.encodeSessionPayload(device, channels, measuresCount)
            }
            out.writeInt32(payload.size)
            out.write(payload)
        }

        // The CRC covers every byte written so far; the marker follows it.
        val crc = CRC32().apply { update(out.toByteArray()) }.value
        out.writeInt32(crc.toInt())
        out.writeInt32(UNIQUE_MARKER)
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.writeInt32(v: Int) {
        write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
    }
}
