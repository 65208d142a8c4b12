/*
 * Reads a legacy .ecl file whole into memory and checks the trailing marker and a CRC over
 * everything before the last 8 bytes. It then parses a header (type, subtype, serial, firmware,
 * optional exid bytes), a parameter block, a 256-byte MFT, an optional calibration block and a
 * count-prefixed array of sessions. The blocks have no separators, so the parameter length and the
 * presence of calibration are found by trying candidates until the session array ends exactly at
 * the CRC. The resulting Device supplies calibration to DeviceData.Builder, which parses each raw
 * session slice. The object holds only constants, so every call is independent.
 */
package com.garvimex.reports

import com.garvimex.common.makeShort
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfigParamKind
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Импорт устаревшего бинарного формата .ecl: полная обязательная часть
 * (CRC32, [DeviceConfig], MFT, сессии) и опциональный блок калибровки (`adjust`) после MFT.
 *
 * Фактическая длина `param` и наличие калибровки подбираются перебором: подходящим считается вариант,
 * при котором массив сессий заканчивается ровно перед CRC и маркером.
 */
object EclImporter {
    /**
     * Expected little-endian in the last four bytes of the file; isEclFile checks only this value.
     */
    private const val UNIQUE_MARKER = 14121988

    /** Импортированное устройство и, если есть сессии, его данные. */
    data class ImportResult(val device: Device, val data: DeviceData?)

    /**
     * Вид блока параметров для UI задержки старта в .ecl.
     */
    private fun eclParamKind(typeInt: Int, extended: Int, exid1: Int): DeviceConfigParamKind {
        /**
         * DELAY is chosen only for extended headers whose exid1 has the 4 bit set, unless an
         * LG2_T, LG2_2PT or LG2_RHT header also has the 1 bit set. Example: type 4, extended 1,
         * exid1 5 gives DELAY, while type 1 with the same values gives STANDARD.
         */
        if (extended != 1) return DeviceConfigParamKind.STANDARD
        val lg2HazardInEcl = (typeInt == LG2_T || typeInt == LG2_2PT || typeInt == LG2_RHT) && (exid1 and 1) == 1
        if (lg2HazardInEcl) return DeviceConfigParamKind.STANDARD
        if ((exid1 and 4) == 4) return DeviceConfigParamKind.DELAY
        return DeviceConfigParamKind.STANDARD
    }

    /**
     * Device type codes compared against the first header byte.
     */
    private const val LG2_K = 4
    private const val LG2_T = 1
    private const val LG2_RHT = 2
    private const val LG2_2PT = 3
    private const val LG2_P = 6

    /**
     * Fixed parameter block lengths for the hazard variants; resolveParamLen also tries them as
     * generic candidates.
     */
    private const val SIZE_LG2_PARAM_HAZARD = 77
    private const val SIZE_LG2_PARAM_HAZARDRHT = 81
    /**
     * Calibration block lengths per type; any other type gets a hint of 0, meaning no calibration
     * is looked for.
     */
    private const val SIZE_CALIBR_2PT = 38
    private const val SIZE_CALIBR_K = 30
    private const val SIZE_CALIBR_P = 79

    /**
     * Bitwise reflected CRC computed without a table: each byte is folded into the low byte of the
     * running value and shifted through eight conditional XOR steps.
     */
    private fun crc32Legacy(data: ByteArray): Int {
        var crc = 0xFFFFFFFF.toInt()
        data.forEach { b ->
            var v = (b.toInt() and 0xFF) xor (crc and 0xFF)
            repeat(8) {
                v = if ((v and 1) != 0) v ushr 1 xor 0xEDB88320.toInt() else v ushr 1
            }
            crc = crc ushr 8 xor v
        }
        // The register starts at all ones and is inverted at the end, so an empty payload yields
        // 0.
        return crc.inv()
    }

    /** Только конфиг. */
    fun importConfig(file: File): Device = importAll(file).device

    /**
     * Полный импорт `.ecl`: [Device] и при наличии валидных данных сессий — [DeviceData].
     */
    fun importAll(file: File): ImportResult {
        // The size is checked through file.length() before readBytes, so oversized files are
        // rejected without loading them.
        val maxBytes = 64L * 1024L * 1024L
        val len = file.length()
        require(len <= maxBytes) {
            "Файл слишком большой для импорта (максимум ${maxBytes / (1024 * 1024)} МБ)."
        }
        val bytes = file.readBytes()
        require(bytes.size >= 18) { "Файл слишком мал для .ecl" }

        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The tail is 8 bytes: a stored CRC followed by the marker, both little-endian.
        bb.position(bytes.size - 4)
        val marker = bb.int
        require(marker == UNIQUE_MARKER) { "Неверный маркер .ecl (ожидается 14121988, получено $marker)" }

        bb.position(bytes.size - 8)
        val crcStored = bb.int
        // The CRC covers the header, parameters, MFT, calibration and sessions, that is,
        // everything up to the stored CRC.
        val payload = bytes.copyOfRange(0, bytes.size - 8)
        val crcCalc = crc32Legacy(payload)
        require(crcCalc == crcStored) {
            "Неверная CRC32 .ecl (ожидалось ${crcCalc.toUInt()}, в файле ${crcStored.toUInt()})"
        }

        bb.position(0)
        // The fixed header is one type byte, one subtype byte, a 4-byte serial and 4 firmware
        // bytes, 10 bytes in all.
        val typeInt = bb.get().toInt() and 0xFF
        val stype = bb.get().toInt() and 0xFF
        val serialNumber = bb.int
        val firmwareFour = ByteArray(4).also { bb.get(it) }

        var exid1 = 0
        var exid2 = 0
        // Two exid bytes follow only when bit 3 of the subtype is set and the type is not LG2_K,
        // so the parameter block starts at offset 10 or 12.
        if (typeInt != LG2_K && (stype shr 3 and 1) == 1) {
            exid1 = bb.get().toInt() and 0xFF
            exid2 = bb.get().toInt() and 0xFF
        }

        val paramStart = bb.position()
        require(paramStart < bytes.size - 8) { "Файл обрезан (нет блока параметров)" }

        // Taken from the same subtype bit even for LG2_K, where exid1 stays 0 because no exid
        // bytes were read.
        val extended = stype shr 3 and 1
        val dataEnd = bytes.size - 8

        val adjustLenHint = when (typeInt) {
            LG2_2PT -> SIZE_CALIBR_2PT
            LG2_K -> SIZE_CALIBR_K
            LG2_P -> SIZE_CALIBR_P
            else -> 0
        }

        // The returned length is re-checked because the fallback paths in resolveParamLen return a
        // length without testing its bounds.
        val paramLen = resolveParamLen(bytes, paramStart, dataEnd, typeInt, extended, exid1, adjustLenHint)
        require(paramStart + paramLen <= bytes.size - 8) { "Блок параметров выходит за пределы файла" }

        val cfgBytes = bytes.copyOfRange(paramStart, paramStart + paramLen)
        val config = DeviceConfig(
            bytes = cfgBytes,
            paramKind = eclParamKind(typeInt, extended, exid1),
            overlayStartDelayTail = DeviceConfigParamKind.overlayStartDelayInHazardBlockEcl(typeInt, exid1),
        )

        // The MFT sits directly after the parameter block and is always 256 bytes long.
        val mftStart = paramStart + paramLen
        require(paramStart + paramLen + 256 <= bytes.size - 8) {
            "Файл обрезан (нет MFT 256 байт)"
        }

        val (adjustBytes, sessionsStart) =
            resolveAdjustAndSessions(bytes, paramStart + paramLen + 256, dataEnd, adjustLenHint)

        val deviceType = DeviceType.fromByte(typeInt.toByte())
        // Zero whenever the exid bytes were not read, matching the condition used when reading
        // them.
        val exidShort = if (typeInt == LG2_K || (stype shr 3 and 1) != 1) {
            0
        } else {
            makeShort(exid2.toByte(), exid1.toByte())
        }

        val device = Device.fromEcl(
            type = deviceType,
            serialNumber = serialNumber,
            config = config,
            adjustBytes = adjustBytes,
            stype = stype.toByte(),
            exid = exidShort,
            firmware = firmwareFour,
        )

        // The period is raised to at least 1 so that no session is built with a zero period.
        val importedData = importSessions(
            bytes = bytes,
            mftStart = mftStart,
            sessionsStart = sessionsStart,
            dataEnd = dataEnd,
            deviceType = deviceType,
            periodSec = config.periodSeconds.coerceAtLeast(1),
            device = device,
        )

        return ImportResult(device, importedData)
    }

    /**
     * Длина блока параметров (заявленной длине в первом байте не всегда можно верить): между блоками
     * нет разделителей, поэтому нужно совпадение «MFT + калибровка + сессии».
     */
    private fun resolveParamLen(
        bytes: ByteArray,
        paramStart: Int,
        dataEnd: Int,
        typeInt: Int,
        extended: Int,
        exid1: Int,
        adjustLen: Int,
    ): Int {
        // The first byte of the block declares its own length.
        val declared = bytes[paramStart].toInt() and 0xFF
        // Hazard variants have a fixed length: 77 for LG2_T and LG2_2PT, 81 for LG2_RHT, when the
        // header is extended and exid1 has the 1 bit set.
        val hazardFixed = when {
            (typeInt == LG2_T || typeInt == LG2_2PT || typeInt == LG2_RHT) &&
                extended == 1 && (exid1 and 1) == 1 ->
                if (typeInt != LG2_RHT) SIZE_LG2_PARAM_HAZARD else SIZE_LG2_PARAM_HAZARDRHT
            else -> null
        }

        // Candidate order sets priority: the hazard size, then the declared length if it is within
        // 16..130, then 69, 77 and 81. Example: declared 69 with no hazard size gives [69, 69, 77,
        // 81], which distinct reduces to [69, 77, 81].
        val candidates = mutableListOf<Int>()
        hazardFixed?.let { candidates += it }
        if (declared in 16..130) {
            candidates += declared
        }
        candidates += 69
        candidates += SIZE_LG2_PARAM_HAZARD
        candidates += SIZE_LG2_PARAM_HAZARDRHT
        // Drops candidates that would leave no room for the 256-byte MFT before the CRC.
        val unique = candidates.distinct().filter { plen ->
            plen >= 16 && paramStart + plen + 256 <= dataEnd
        }
        for (plen in unique) {
            if (paramBlockAligns(bytes, paramStart, plen, dataEnd, adjustLen)) {
                return plen
            }
        }
        // When nothing aligns, the hazard size is returned unchecked; otherwise the declared byte
        // must lie in 40..130. A wrong guess then fails later in resolveAdjustAndSessions.
        if (hazardFixed != null) return hazardFixed
        require(declared in 40..130) {
            "Неверный размер блока параметров: $declared"
        }
        return declared
    }

    private fun paramBlockAligns(
        bytes: ByteArray,
        paramStart: Int,
        paramLen: Int,
        dataEnd: Int,
        adjustLen: Int,
    ): Boolean {
        // A length is accepted if the tail fits either with or without calibration; which of the
        // two applies is decided later in resolveAdjustAndSessions.
        val afterMft = paramStart + paramLen + 256
        // At least the 4-byte session count must fit after the MFT.
        if (afterMft + 4 > dataEnd) return false
        val withAdjust = if (adjustLen > 0 && afterMft + adjustLen + 4 <= dataEnd) {
            sessionPayloadEnd(bytes, afterMft + adjustLen, dataEnd)
        } else {
            -1
        }
        val withoutAdjust = sessionPayloadEnd(bytes, afterMft, dataEnd)
        return withAdjust == dataEnd || withoutAdjust == dataEnd
    }

    private fun resolveAdjustAndSessions(
        bytes: ByteArray,
        afterMft: Int,
        dataEnd: Int,
        adjustLen: Int,
    ): Pair<ByteArray?, Int> {
        // With no calibration hint, or no room for it, the session array must start right after
        // the MFT and end exactly at dataEnd.
        if (adjustLen == 0 || afterMft + adjustLen + 4 > dataEnd) {
            val end = sessionPayloadEnd(bytes, afterMft, dataEnd)
            require(end == dataEnd) { "Хвост .ecl (сессии) не сходится с размером файла" }
            return null to afterMft
        }

        val withAdjust = sessionPayloadEnd(bytes, afterMft + adjustLen, dataEnd)
        val withoutAdjust = sessionPayloadEnd(bytes, afterMft, dataEnd)

        return when {
            withAdjust == dataEnd && withoutAdjust != dataEnd -> {
                readSlice(bytes, afterMft, adjustLen) to (afterMft + adjustLen)
            }
            withoutAdjust == dataEnd && withAdjust != dataEnd -> {
                null to afterMft
            }
            // When both layouts fit, the first byte decides: a calibration block is taken only if
            // that byte equals its length. Example: LG2_2PT with a first byte of 38 reads 38
            // calibration bytes.
            withAdjust == dataEnd && withoutAdjust == dataEnd -> {
                val b0 = bytes[afterMft].toInt() and 0xFF
                if (b0 == adjustLen) {
                    readSlice(bytes, afterMft, adjustLen) to (afterMft + adjustLen)
                } else {
                    null to afterMft
                }
            }
            else -> {
                throw IllegalArgumentException(
                    "Не удалось разобрать хвост .ecl (сессии / калибровка); файл повреждён или формат неизвестен",
                )
            }
        }
    }

    /** Конец массива сессий (с учётом ведущего count), если всё валидно, иначе -1. */
    private fun sessionPayloadEnd(bytes: ByteArray, start: Int, dataEnd: Int): Int {
        // Walks a 4-byte count, then for each session a 4-byte length and that many bytes, and
        // returns the offset after the last session. Callers compare it with dataEnd. Example:
        // count 2 with lengths 10 and 0 gives start + 22.
        if (start + 4 > dataEnd) return -1
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        bb.position(start)
        val sessCount = bb.int.toLong() and 0xFFFFFFFFL
        // Counts above 50,000 sessions, or 50,000,000 bytes per session, are treated as
        // misalignment rather than data.
        if (sessCount !in 0L..50_000L) return -1
        var p = start + 4
        repeat(sessCount.toInt()) {
            if (p + 4 > dataEnd) return -1
            bb.position(p)
            val dataCount = bb.int.toLong() and 0xFFFFFFFFL
            if (dataCount !in 0L..50_000_000L) return -1
            p += 4 + dataCount.toInt()
            if (p > dataEnd) return -1
        }
        return p
    }

    private fun readSlice(bytes: ByteArray, offset: Int, len: Int): ByteArray {
        // The bound is the start of the CRC, so calibration can never overlap the tail.
        if (offset + len > bytes.size - 8) {
            throw IllegalArgumentException("Файл обрезан (блок калибровки)")
        }
        return bytes.copyOfRange(offset, offset + len)
    }

    private fun importSessions(
        bytes: ByteArray,
        mftStart: Int,
        sessionsStart: Int,
        dataEnd: Int,
        deviceType: DeviceType,
        periodSec: Int,
        device: Device,
    ): DeviceData? {
        // Returns null when there is no room for a count or the count is 0.
        if (sessionsStart + 4 > dataEnd) return null
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        bb.position(sessionsStart)
        val sessCount = bb.int.toLong() and 0xFFFFFFFFL
        val sessCountInt = sessCount.toInt()
        if (sessCountInt <= 0) return null

        var pos = sessionsStart + 4
        val rawSessions = mutableListOf<ByteArray>()

        repeat(sessCountInt) {
            if (pos + 4 > dataEnd) {
                throw IllegalArgumentException("Файл обрезан (размер сессии)")
            }
            bb.position(pos)
            val dataCount = (bb.int.toLong() and 0xFFFFFFFFL).toInt()
            pos += 4
            require(dataCount >= 0 && pos + dataCount <= dataEnd) {
                "Файл обрезан (данные сессии)"
            }
            rawSessions += bytes.copyOfRange(pos, pos + dataCount)
            pos += dataCount
        }

        // MFT layout: byte 1 holds the session count, capped at 21. Entries of 12 bytes start at
        // offset 2 and hold adrbeg, adrend and tbeg as little-endian uint32. 2 + 21 * 12 = 254, so
        // all 21 entries fit in 256 bytes.
        val mft = bytes.copyOfRange(mftStart, mftStart + 256)
        val maxByMft = (mft[1].toInt() and 0xFF).coerceAtMost(21)
        // At least one session is used even when the MFT count is 0, provided the file holds
        // sessions.
        val useCount = minOf(
            sessCountInt,
            rawSessions.size,
            maxByMft.coerceAtLeast(1),
        )

        val channelsNumber = deviceType.channelsNumber
        // Two bytes per channel. Example: 2 channels give 4 bytes per sample.
        val bytesPerSample = if (channelsNumber > 0) 2 * channelsNumber else 0

        val sessions = buildList {
            repeat(useCount) { idx ->
                val base = 2 + idx * 12
                if (base + 12 <= mft.size) {
                    val mftAdrbeg = readUInt32LE(mft, base)
                    val mftAdrend = readUInt32LE(mft, base + 4)
                    val tbeg = readUInt32LE(mft, base + 8)
                    val raw = rawSessions.getOrNull(idx) ?: ByteArray(0)
                    // Without channels the MFT addresses are kept as they are.
                    if (bytesPerSample <= 0) {
                        add(
                            SessionInfo(
                                adrbeg = mftAdrbeg,
                                adrend = mftAdrend,
                                tbeg = tbeg,
                                type = deviceType,
                                periodSeconds = periodSec,
                            ),
                        )
                    } else {
                        // The sample count is the smaller of the count derived from the raw bytes
                        // and the count derived from the MFT; an MFT entry that SessionInfo
                        // rejects counts as 0.
                        val nFromRaw = raw.size / bytesPerSample
                        val mftSamples =
                            runCatching {
                                SessionInfo(
                                    adrbeg = mftAdrbeg,
                                    adrend = mftAdrend,
                                    tbeg = tbeg,
                                    type = deviceType,
                                    periodSeconds = periodSec,
                                ).measuresCount.toInt()
                            }.getOrElse { 0 }
                        val useSamples =
                            when {
                                nFromRaw > 0 && mftSamples > 0 -> minOf(nFromRaw, mftSamples)
                                nFromRaw > 0 -> nFromRaw
                                else -> 0
                            }
                        val endInclusive =
                            if (useSamples > 0) useSamples * bytesPerSample.toLong() - 1L else 0L
                        // Addresses are rewritten relative to the raw slice. Example: 1000 raw
                        // bytes at 4 bytes per sample give 250 samples; with 240 in the MFT,
                        // adrend is 959.
                        add(
                            SessionInfo(
                                adrbeg = 0L,
                                adrend = endInclusive,
                                tbeg = tbeg,
                                type = deviceType,
                                periodSeconds = periodSec,
                            ),
                        )
                    }
                }
            }
        }
        if (sessions.isEmpty()) return null

        // Slices are matched to sessions by index, in the same order as the file.
        val builder = DeviceData.Builder(device.adjust, sessions)
        sessions.forEachIndexed { idx, s ->
            val raw = rawSessions.getOrNull(idx) ?: ByteArray(0)
            builder.parseData(s, raw)
        }
        return builder.build()
    }

    /**
     * Returned as a Long so that values with the top bit set stay unsigned.
     */
    private fun readUInt32LE(bytes: ByteArray, offset: Int): Long {
        val b0 = bytes[offset].toLong() and 0xFF
        val b1 = bytes[offset + 1].toLong() and 0xFF
        val b2 = bytes[offset + 2].toLong() and 0xFF
        val b3 = bytes[offset + 3].toLong() and 0xFF
        return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
    }

    /**
     * Checks only size and the trailing marker, not the CRC; any read error yields false.
     */
    fun isEclFile(file: File): Boolean = try {
        val bytes = file.readBytes()
        if (bytes.size < 12) {
            false
        } else {
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            bb.position(bytes.size - 4)
            bb.int == UNIQUE_MARKER
        }
    } catch (_: Exception) {
        false
    }
}
