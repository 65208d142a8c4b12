/*
 * Writes device data to a binary ECLK v2 file and checks such files for integrity. `export` builds
 * the whole payload in memory: the magic bytes, version, export time, a length-prefixed UTF-8 JSON
 * metadata block, a header and 16-bit samples for each session, and a length-prefixed link. It
 * then appends the SHA-256 digest of that payload. `verify` recomputes the digest over every byte
 * except the last 32 and compares it with the stored one.
 */
package com.garvimex.reports

import com.garvimex.common.dateTimeString
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant

/** Экспорт данных в формате ECLK v2 с SHA-256 целостностью. */
object EclerkExporter {

    private val MAGIC = "ECLK".toByteArray(Charsets.US_ASCII)
    private const val VERSION = 2

    fun arshinUrl(serialNumber: Long): String =
        "https://fgis.gost.ru/fundmetrology/registry/4?search=$serialNumber"

    fun export(
        data: DeviceData,
        device: Device?,
        output: File,
    ): File {
        val bos = ByteArrayOutputStream()
        bos.write(MAGIC)
        bos.writeUInt32(VERSION.toLong())
        bos.writeInt64(Instant.now().epochSecond)
        // A missing device or serial number gives 0. That value is written into the JSON, and it
        // also suppresses the link further down.
        val sn = device?.serialNumber?.toLong() ?: 0L
        val meta = buildString {
            appendLine("{")
            appendLine("  \"deviceType\": \"${device?.typeTitle?.jsonEsc() ?: ""}\",")
            appendLine("  \"deviceSubtype\": \"${data.deviceType.name.jsonEsc()}\",")
            appendLine("  \"serialNumber\": $sn,")
            appendLine("  \"firmwareVersion\": \"${device?.firmwareVersion?.jsonEsc() ?: ""}\",")
            appendLine("  \"deviceName\": \"${device?.name?.jsonEsc() ?: ""}\",")
            appendLine("  \"channels\": [${data.deviceType.channels.joinToString(",") { ch -> "{\"name\":\"${ch.chName.jsonEsc()}\",\"unit\":\"${ch.chType.unit.jsonEsc()}\"}" }}],")
            appendLine("  \"exportedAt\": \"${dateTimeString(Instant.now())}\",")
            appendLine("  \"eclerk2Version\": \"2.0\"")
            append("}")
        }
        val metaBytes = meta.toByteArray(Charsets.UTF_8)
        bos.writeUInt32(metaBytes.size.toLong())
        bos.write(metaBytes)
        // Each session writes four 32-bit fields: start time, period, point count and channel
        // count. Sample data follows only when the session has an entry in `data.data`.
        bos.writeUInt32(data.sessions.size.toLong())
        data.sessions.forEach { s ->
            bos.writeUInt32(instantToDeviceEpochSeconds(s.startDateTime))
            bos.writeUInt32(s.period.toLong())
            bos.writeUInt32(s.measuresCount)
            val n = data.data[s]?.size ?: 0
            bos.writeUInt32(n.toLong())
            data.data[s]?.let { channels ->
                for (pt in 0 until s.measuresCount.toInt()) {
                    for (ch in 0 until n) {
                        val v = channels[ch].getOrElse(pt) { 0.0 }
                        // Values are stored in hundredths, truncated and clamped to 0..65535. For
                        // example, 12.345 becomes 1234, -1.0 becomes 0, and 700.0 becomes 65535.
                        val raw = (v * 100).toInt().coerceIn(0, 65535)
                        // Low byte first, so 1234 (0x04D2) is written as D2 04.
                        bos.write(raw and 0xFF)
                        bos.write((raw shr 8) and 0xFF)
                    }
                }
            }
        }
        val link = if (sn > 0) arshinUrl(sn) else ""
        val linkBytes = link.toByteArray(Charsets.UTF_8)
        bos.writeUInt32(linkBytes.size.toLong())
        bos.write(linkBytes)
        val payload = bos.toByteArray()
        // The digest covers every byte written above, including the header and the link.
        val sha = MessageDigest.getInstance("SHA-256").digest(payload)
        val final = ByteArrayOutputStream()
        final.write(payload)
        final.write(sha)
        output.writeBytes(final.toByteArray())
        return output
    }

    fun verify(file: File): Boolean {
        val bytes = file.readBytes()
        // 32 is the SHA-256 digest length; a shorter file cannot hold one.
        if (bytes.size < 32) return false
        val payload = bytes.copyOf(bytes.size - 32)
        val hash = bytes.copyOfRange(bytes.size - 32, bytes.size)
        return hash.contentEquals(MessageDigest.getInstance("SHA-256").digest(payload))
    }

    private fun ByteArrayOutputStream.writeUInt32(v: Long) {
        // `toInt()` keeps only the low 32 bits of the value.
        write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.toInt()).array())
    }

    private fun ByteArrayOutputStream.writeInt64(v: Long) {
        write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array())
    }

    /** Экранирование обратной косой черты и кавычек для JSON-строки. */
    private fun String.jsonEsc(): String = replace("\\", "\\\\").replace("\"", "\\\"")
}
