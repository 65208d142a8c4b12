/*
 * Parses a little-endian device control frame into editable fields, and writes those fields back
 * over a copy of the received bytes with a Fletcher-16 checksum in the last two bytes. The layout
 * up to offset 49 is fixed. What follows depends on paramKind and overlayStartDelayTail: either a
 * 4-byte start_delay tail or a 4-byte fdef word, then a flags byte and optional hazard levels. Bit
 * 0 of that fdef/tail byte is kept as bit 16 of period, so parse and write must stay in step. The
 * companion's clamp and sanitize helpers keep UI input within the limits the writer and the device
 * buffer accept.
 */
package com.garvimex.device

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.common.isBoolTrue
import com.garvimex.hid.Checksum
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.time.Instant

/**
 * Конфиг устройства, разбираемый из байтового кадра (little-endian).
 * При записи ([toWritablePayload]) в два последних байта кадра кладётся `fletcher16UsbLegacy`.
 */
class DeviceConfig {

    /**
     * Holds the header byte only while parsing; the constructor then overwrites it with the real
     * frame length, and hasStartDelayField and copyForEditing use that length.
     */
    var size: Int = 0
    var timeAlarm: Instant
    /**
     * A 17-bit value: the low 16 bits come from offset 5, and bit 16 is copied from bit 0 of the
     * fdef/tail byte. For example, short 0x0078 with fdef bit 1 gives 0x10078, while periodSeconds
     * is 120.
     */
    var period: Int // TODO: uint24
    var timeCycleStart: Instant
    var timeRecStop: Instant
    var dateManufactured: Instant
    /**
     * Время разряда батареи; 0 в кадре = [Instant.EPOCH].
     */
    var timeBatteryDeath: Instant
    var recordType: RecordType
    var startType: StartType
    /**
     * Decoded as cp1251 up to the first NUL of the 20-byte field at offset 25.
     */
    var name: String // TODO max 19 char
    var rtccCalib: Int // TODO uint8
    var vref: Int // TODO uint16
    var channelMask: Int // TODO uint8
    var isScheduled: Boolean

    // fdef
    /** Бит 0 поля fdef; на проводе совпадает с битом 16 [period]. */
    var fdef: Long = 0 // uint32
    /**
     * Bit 0 of the flags byte that follows the start_delay/fdef bytes; on write, it replaces only
     * that bit of hazardFlags.
     */
    var isBlinking: Boolean
    // start_delay tail
    private var delayFdefByte: Int = 0
    private var delayTcnt: Int = 0
    private var delayRsrv2: Int = 0
    private var delayRsrv3: Int = 0

    // hazard
    var hasHazard: Boolean = false
    /**
     * The whole flags byte, kept so that bits 1–7 survive a write; bits 2 and 3 feed
     * hazardTriggeredLo/Hi.
     */
    var hazardFlags: Int = 0
    var hazardLvlLo: Int = 0
    var hazardLvlHi: Int = 0
    /**
     * The second pair of levels is present only in frames of 81 bytes or more; otherwise these
     * stay 0 and are not written.
     */
    var hazardLvlLo2: Int = 0
    var hazardLvlHi2: Int = 0
    var hazardTimeLo: Int = 0
    var hazardTimeHi: Int = 0
    val hazardTriggeredLo: Boolean
        get() = hasHazard && hazardFlags and 0x04 != 0
    val hazardTriggeredHi: Boolean
        get() = hasHazard && hazardFlags and 0x08 != 0

    private val paramKind: DeviceConfigParamKind
    private val overlayStartDelayTail: Boolean
    /**
     * A private copy of the received frame; toWritablePayload starts from it, so bytes this class
     * does not model are sent back unchanged.
     */
    private val rawConfig: ByteArray

    /**
     * @param overlayStartDelayTail при [paramKind] = STANDARD в кадре есть 4 байта start_delay перед байтом флагов
     */
    constructor(
        bytes: ByteArray,
        paramKind: DeviceConfigParamKind = DeviceConfigParamKind.STANDARD,
        overlayStartDelayTail: Boolean = false
    ) {
        this.paramKind = paramKind
        this.overlayStartDelayTail = overlayStartDelayTail
        val byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        // Offsets from here on: alarm 1–4, period 5–6, cycle start 7–10, rec stop 11–14,
        // manufactured 15–18, battery 19–22, types 23–24, name 25–44, rtcc 45, vref 46–47, mask
        // 48, scheduled 49.
        val sizeByte = byteBuffer.get()
        size = sizeByte.toInt() and 0xFF

        require(bytes.isNotEmpty())

        // alarm
        val timeAlarm = byteBuffer.int.toLong()
        this.timeAlarm = deviceEpochSecondsToInstant(timeAlarm)

        // period
        period = byteBuffer.short.toInt() and 0xFFFF

        // cycle_start
        val cycleStart = byteBuffer.int.toLong()
        timeCycleStart = deviceEpochSecondsToInstant(cycleStart)

        // rec_stop
        val recStop = byteBuffer.int.toLong()
        timeRecStop = deviceEpochSecondsToInstant(recStop)

        // date_manufactured
        val dateManufactured = byteBuffer.int.toLong()
        this.dateManufactured = deviceEpochSecondsToInstant(dateManufactured)

        // battery_death_date — wire uint32 → беззнаковая секунда с тем же эпохом, что alarm/ctrl_time
        val batDeathU = byteBuffer.int.toLong() and 0xFFFF_FFFFL
        timeBatteryDeath = if (batDeathU == 0L) {
            Instant.EPOCH
        } else {
            deviceEpochSecondsToInstant(batDeathU)
        }

        // type_rec
        val recordType = byteBuffer.get()
        this.recordType = RecordType.fromByte(recordType)

        // start_type
        val startType = byteBuffer.get()
        this.startType = StartType.fromByte(startType)

        // name
        val nameByteArray = ByteArray(DEVICE_NAME_WIRE_BYTES)
        byteBuffer.get(nameByteArray)
        this.name = makeStringName(nameByteArray)

        // rtcc_clb
        val rtccCal = byteBuffer.get()
        this.rtccCalib = rtccCal.toInt() and 0xFF

        // vref
        val vrefV = byteBuffer.short
        this.vref = vrefV.toInt() and 0xFFFF

        // channel_mask
        channelMask = byteBuffer.get().toInt() and 0xFF

        // is_scheduler
        this.isScheduled = byteBuffer.get().isBoolTrue()

        when (paramKind) {
            // Offsets 50–53 are the start_delay tail (fdef byte, tcnt, two reserved bytes) and
            // offset 54 is the flags byte; hazard fields are never read in this layout.
            DeviceConfigParamKind.DELAY -> {
                delayFdefByte = byteBuffer.get().toInt() and 0xFF
                delayTcnt = byteBuffer.get().toInt() and 0xFF
                delayRsrv2 = byteBuffer.get().toInt() and 0xFF
                delayRsrv3 = byteBuffer.get().toInt() and 0xFF
                val bd = byteBuffer.get().toInt() and 0xFF
                isBlinking = bd and 0x01 != 0
                fdef = (delayFdefByte and 0x01).toLong()
                period = (period and 0xFFFF) or ((delayFdefByte and 0x01) shl 16)
            }
            DeviceConfigParamKind.STANDARD -> {
                // The overlay applies only to frames of at least 77 bytes; shorter frames fall
                // through to the plain fdef-word layout, even when the overlay was requested.
                if (overlayStartDelayTail && bytes.size >= 77) {
                    readDelayTailFromBuffer(byteBuffer)
                    val fcfg = byteBuffer.get().toInt() and 0xFF
                    isBlinking = fcfg and 0x01 != 0
                    hasHazard = true
                    hazardFlags = fcfg
                    hazardLvlLo = byteBuffer.short.toInt() and 0xFFFF
                    hazardLvlHi = byteBuffer.short.toInt() and 0xFFFF
                    // The second level pair is read only in frames of 81 bytes or more; with 77
                    // bytes the times sit at 59–62, and with 81 bytes or more at 63–66.
                    if (bytes.size >= 81 && byteBuffer.remaining() >= 8) {
                        hazardLvlLo2 = byteBuffer.short.toInt() and 0xFFFF
                        hazardLvlHi2 = byteBuffer.short.toInt() and 0xFFFF
                    }
                    hazardTimeLo = byteBuffer.short.toInt() and 0xFFFF
                    hazardTimeHi = byteBuffer.short.toInt() and 0xFFFF
                } else {
                    // Offsets 50–53 as one uint32; after the hazard block, only its bit 0 is kept,
                    // moved into period bit 16 and left as fdef.
                    val fdefRaw = byteBuffer.int.toLong()
                    fdef = fdefRaw and 0xFFFFFFFFL

                    val fcfg = byteBuffer.get().toInt() and 0xFF
                    isBlinking = fcfg and 0x01 != 0

                    // The hazard block is parsed only if the frame is at least 77 bytes and at
                    // least 8 bytes remain after the flags byte at 54.
                    if (bytes.size >= 77 && byteBuffer.remaining() >= 8) {
                        hasHazard = true
                        hazardFlags = fcfg
                        hazardLvlLo = byteBuffer.short.toInt() and 0xFFFF
                        hazardLvlHi = byteBuffer.short.toInt() and 0xFFFF
                        if (bytes.size >= 81 && byteBuffer.remaining() >= 8) {
                            hazardLvlLo2 = byteBuffer.short.toInt() and 0xFFFF
                            hazardLvlHi2 = byteBuffer.short.toInt() and 0xFFFF
                        }
                        hazardTimeLo = byteBuffer.short.toInt() and 0xFFFF
                        hazardTimeHi = byteBuffer.short.toInt() and 0xFFFF
                    }
                    period = (period and 0xFFFF) or ((fdef.toInt() and 0x01) shl 16)
                    fdef = (fdef.toInt() and 0x01).toLong()
                }
            }
        }

        rawConfig = bytes.copyOf()
        // From here on, size equals the array length, not the header byte; toWritablePayload
        // writes the length it actually produces back into the header.
        size = rawConfig.size
    }

    /** Период в секундах (младшие 16 бит [period]). */
    var periodSeconds: Int
        get() = period and 0xFFFF
        set(value) {
            // Replaces only the low 16 bits and keeps bit 16 (the fdef flag); for example, period
            // 0x10078 set to 30 gives 0x1001E.
            period = (period and 0xFFFF.inv()) or (value and 0xFFFF)
        }

    /** Есть ли 4 байта start_delay в кадре (Delay «по типу» или [overlayStartDelayTail]). */
    val hasStartDelayField: Boolean
        get() = paramKind == DeviceConfigParamKind.DELAY || (overlayStartDelayTail && size >= 77)

    /** Время запаздывания в минутах (0..[START_DELAY_MAX_MINUTES]); доступно, если [hasStartDelayField]. */
    var startDelayMinutes: Int
        get() = delayTcnt
        set(value) {
            // Out-of-range input is clamped, not rejected: 75 becomes 60 and -5 becomes 0.
            // isValidStartDelayMinutes tests the same range.
            delayTcnt = value.coerceIn(0, START_DELAY_MAX_MINUTES)
        }

    /**
     * Копия для редактора: кадр собирается из текущих полей (в т.ч. [startDelayMinutes], [name])
     * и разбирается заново.
     */
    internal fun copyForEditing(): DeviceConfig =
        DeviceConfig(toWritablePayload(ctrlStructWireBytes = size), paramKind, overlayStartDelayTail)

    /**
     * Читает 4 байта start_delay (fdef, tcnt, rsrv…); бит 0 fdef переносится в бит 16 [period].
     */
    private fun readDelayTailFromBuffer(bb: ByteBuffer) {
        delayFdefByte = bb.get().toInt() and 0xFF
        delayTcnt = bb.get().toInt() and 0xFF
        delayRsrv2 = bb.get().toInt() and 0xFF
        delayRsrv3 = bb.get().toInt() and 0xFF
        fdef = (delayFdefByte and 0x01).toLong()
        period = (period and 0xFFFF) or ((delayFdefByte and 0x01) shl 16)
    }

    /** Запись 4 байт start_delay (fdef, tcnt, rsrv…); бит 0 fdef = бит 16 [period]. */
    private fun writeDelayTailToBuffer(bb: ByteBuffer) {
        // Keeps bits 1–7 of the received fdef byte and takes bit 0 from period bit 16; for
        // example, 0x06 with bit 16 set writes 0x07.
        val fdefOut = (delayFdefByte and 0xFE) or ((period shr 16) and 0x1)
        bb.put(fdefOut.toByte())
        bb.put(delayTcnt.toByte())
        bb.put(delayRsrv2.toByte())
        bb.put(delayRsrv3.toByte())
    }

    fun makeStringName(bytes: ByteArray): String {
        // Bytes after the first NUL are ignored; an all-NUL field gives an empty name.
        val nameBytes = bytes.takeWhile { it != 0.toByte() }.toByteArray()
        return try {
            // If the platform lacks cp1251, the name becomes the fixed text in the catch branch
            // instead of throwing.
            String(nameBytes, charset("cp1251"))
        } catch (e: Exception) {
            "no cp1251 charset"
        }
    }

    companion object {
        /** Max задержка (мин), кэп поля TCNT. */
        const val START_DELAY_MAX_MINUTES = 60
        /** Макс. период в секундах (Standard). */
        const val CUSTOM_PERIOD_MAX_SECONDS = 120
        /** Макс. период в минутах (Standard). */
        const val CUSTOM_PERIOD_MAX_MINUTES = 60
        /** Абсолютный максимум (в секундах) для Custom period, 60 минут. */
        const val CUSTOM_PERIOD_ABSOLUTE_MAX_SECONDS = 3600

        fun isValidStartDelayMinutes(minutes: Int): Boolean = minutes in 0..START_DELAY_MAX_MINUTES

        /**
         * The clamps all have a lower bound of 1, so a period of 0 or less is never produced.
         */
        fun clampCustomPeriodSeconds(seconds: Int): Int = seconds.coerceIn(1, CUSTOM_PERIOD_MAX_SECONDS)
        fun clampCustomPeriodMinutes(minutes: Int): Int = minutes.coerceIn(1, CUSTOM_PERIOD_MAX_MINUTES)
        fun clampCustomPeriodAbsoluteSeconds(seconds: Int): Int =
            seconds.coerceIn(1, CUSTOM_PERIOD_ABSOLUTE_MAX_SECONDS)

        /**
         * Minutes are clamped to 1..60 and then scaled, so 90 gives 3600; seconds are clamped to
         * 1..120, so 200 gives 120.
         */
        fun customPeriodSecondsFromUi(fieldValue: Int, inMinutes: Boolean): Int =
            if (inMinutes) {
                clampCustomPeriodMinutes(fieldValue) * 60
            } else {
                clampCustomPeriodSeconds(fieldValue)
            }

        fun customPeriodUiFromSeconds(seconds: Int): Pair<String, Boolean> {
            val sec = seconds.coerceAtLeast(1)
            // Minutes are chosen only for whole minutes above 120 s that fit in 60 minutes: 180
            // gives ("3", true), 120 gives ("120", false) and 3660 gives ("3660", false).
            val asMinutes = sec % 60 == 0 && sec > CUSTOM_PERIOD_MAX_SECONDS && sec / 60 in 1..CUSTOM_PERIOD_MAX_MINUTES
            return if (asMinutes) {
                (sec / 60).toString() to true
            } else {
                sec.toString() to false
            }
        }

        fun sanitizeCustomPeriodInput(raw: String): String =
            sanitizeCustomPeriodDigits(raw, CUSTOM_PERIOD_MAX_SECONDS, 3)

        fun sanitizeCustomPeriodMinutesInput(raw: String): String =
            sanitizeCustomPeriodDigits(raw, CUSTOM_PERIOD_MAX_MINUTES, 2)

        fun sanitizeCustomPeriodAbsoluteSecondsInput(raw: String): String =
            sanitizeCustomPeriodDigits(raw, CUSTOM_PERIOD_ABSOLUTE_MAX_SECONDS, 4)

        private fun sanitizeCustomPeriodDigits(raw: String, max: Int, maxDigits: Int): String {
            // Non-digits are dropped before the length cut: "a1b50" becomes "150", which is over
            // 120 and so returns "120". Leading zeros are kept, as in "007".
            val digits = raw.filter { it.isDigit() }.take(maxDigits)
            if (digits.isEmpty()) return ""
            val n = digits.toIntOrNull() ?: return digits
            return if (n > max) max.toString() else digits
        }

        /** 20 байт в кадре; последний байт — конец строки. */
        const val DEVICE_NAME_WIRE_BYTES: Int = 20
        const val DEVICE_NAME_MAX_ENCODED_BYTES: Int = DEVICE_NAME_WIRE_BYTES - 1
        private val deviceNameCharset: Charset
            get() = Charset.forName("cp1251")

        /**
         * Falls back to UTF-8 length when cp1251 is unavailable, matching the fallback in
         * encodeNameForDevice.
         */
        fun deviceNameEncodedByteLength(name: String): Int = try {
            name.toByteArray(deviceNameCharset).size
        } catch (_: Throwable) {
            name.encodeToByteArray().size
        }

        fun deviceNameFitsInDeviceBuffer(name: String): Boolean =
            deviceNameEncodedByteLength(name) <= DEVICE_NAME_MAX_ENCODED_BYTES

        /**
         * Убирает с хвоста, пока не влезет в [DEVICE_NAME_MAX_ENCODED_BYTES] (как лимит в [toWritablePayload]).
         */
        fun clampToDeviceNameLimit(name: String): String {
            if (deviceNameFitsInDeviceBuffer(name)) return name
            var s = name
            // Code points are dropped one at a time from the end. An empty string always fits, so
            // the loop ends.
            while (s.isNotEmpty() && !deviceNameFitsInDeviceBuffer(s)) {
                s = s.dropLast(1)
                // If removing one char left a lone high surrogate, it is removed too, so a
                // surrogate pair is never split.
                if (s.isNotEmpty() && s.last().isHighSurrogate()) s = s.dropLast(1)
            }
            return s
        }
    }

    /**
     * Полезная нагрузка ctrl: копия принятых байтов, поверх которой записываются текущие поля.
     * Длина — длина исходного кадра, ограниченная [ctrlStructWireBytes] (3..255);
     * два последних байта — контрольная сумма.
     */
    fun toWritablePayload(ctrlStructWireBytes: Int): ByteArray {
        // The cap must leave room for every field written below for this layout; otherwise a put
        // throws BufferOverflowException. If the raw frame is shorter than 3 bytes, copyOf pads it
        // with zeros.
        val cap = ctrlStructWireBytes.coerceIn(3, 255)
        val n = rawConfig.size.coerceAtMost(cap).coerceAtLeast(3)
        val out = rawConfig.copyOf(n)
        val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        bb.position(0)
        // The header gets the produced length n, which may differ from the received header byte.
        bb.put(n.coerceIn(1, 255).toByte())
        bb.putInt(instantToDeviceEpochSeconds(timeAlarm).toInt())
        bb.putShort((period and 0xFFFF).toShort())
        bb.putInt(instantToDeviceEpochSeconds(timeCycleStart).toInt())
        bb.putInt(instantToDeviceEpochSeconds(timeRecStop).toInt())
        bb.putInt(instantToDeviceEpochSeconds(dateManufactured).toInt())
        bb.putInt(batteryDeathWireLeInt())
        bb.put(recordType.value)
        bb.put(startType.value)
        bb.put(encodeNameForDevice())
        bb.put(rtccCalib.toByte())
        bb.putShort(vref.toShort())
        bb.put(channelMask.toByte())
        bb.put((if (isScheduled) 1 else 0).toByte())
        when (paramKind) {
            DeviceConfigParamKind.DELAY -> {
                val fdefOut = (delayFdefByte and 0xFE) or ((period shr 16) and 0x1)
                bb.put(fdefOut.toByte())
                bb.put(delayTcnt.toByte())
                bb.put(delayRsrv2.toByte())
                bb.put(delayRsrv3.toByte())
                bb.put((if (isBlinking) 1 else 0).toByte())
            }
            DeviceConfigParamKind.STANDARD -> {
                // hasHazard is true with the overlay only when the overlay branch parsed the
                // frame, so the write mirrors the read layout. A short overlay frame takes the
                // fdef-word branch instead.
                if (hasHazard && overlayStartDelayTail) {
                    // 4 байта start_delay идут перед байтом флагов.
                    writeDelayTailToBuffer(bb)
                    // Keeps bits 1–7 of the received flags and sets bit 0 from isBlinking; for
                    // example, 0x0C with blinking gives 0x0D.
                    val fcfgOut = (hazardFlags and 0xFE) or (if (isBlinking) 1 else 0)
                    bb.put(fcfgOut.toByte())
                    bb.putShort(hazardLvlLo.toShort())
                    bb.putShort(hazardLvlHi.toShort())
                    if (out.size >= 81) {
                        bb.putShort(hazardLvlLo2.toShort())
                        bb.putShort(hazardLvlHi2.toShort())
                    }
                    bb.putShort(hazardTimeLo.toShort())
                    bb.putShort(hazardTimeHi.toShort())
                } else {
                    // Only bit 0 of the 4-byte fdef word is written; the parse already reduced
                    // fdef to that bit.
                    bb.putInt((period shr 16) and 0x1)
                    if (hasHazard) {
                        val fcfgOut = (hazardFlags and 0xFE) or (if (isBlinking) 1 else 0)
                        bb.put(fcfgOut.toByte())
                        bb.putShort(hazardLvlLo.toShort())
                        bb.putShort(hazardLvlHi.toShort())
                        if (out.size >= 81) {
                            bb.putShort(hazardLvlLo2.toShort())
                            bb.putShort(hazardLvlHi2.toShort())
                        }
                        bb.putShort(hazardTimeLo.toShort())
                        bb.putShort(hazardTimeHi.toShort())
                    } else {
                        // Without a hazard block, only the flags byte is written, as 0 or 1, so
                        // bits 1–7 of the received flags byte are not kept.
                        bb.put((if (isBlinking) 1 else 0).toByte())
                    }
                }
            }
        }
        if (out.size >= 3) {
            // CRC в двух последних байтах кадра, little-endian
            val crc = Checksum.fletcher16UsbLegacy(out, out.size - 2)
            out[out.size - 2] = (crc and 0xFF).toByte()
            out[out.size - 1] = ((crc shr 8) and 0xFF).toByte()
        }
        return out
    }

    /** Кодировать [name] в поле 20 байт: cp1251ный payload + NUL-padding до 20, final byte — terminator (макс ≤19 байт). */
    private fun encodeNameForDevice(): ByteArray {
        val out = ByteArray(DEVICE_NAME_WIRE_BYTES) { 0 }
        val encoded = try {
            name.toByteArray(charset("cp1251"))
        } catch (_: Exception) {
            name.encodeToByteArray()
        }
        // Последний байт всегда остаётся "\0"
        val maxPayload = out.size - 1
        // Keeps at most 19 bytes so that byte 19 stays NUL; the cut is by bytes, not characters.
        // clampToDeviceNameLimit can be used beforehand to trim by characters.
        val n = minOf(encoded.size, maxPayload)
        encoded.copyInto(out, 0, 0, n)
        return out
    }

    /** Код в кадр uint32 LE: 0, если метка времени точно [Instant.EPOCH] (при разборе 0 даёт [Instant.EPOCH]). */
    private fun batteryDeathWireLeInt(): Int {
        // Compares against EPOCH exactly, so the 0 ↔ EPOCH mapping from the parse round-trips;
        // every other instant goes through the device-epoch conversion.
        if (timeBatteryDeath.epochSecond == 0L && timeBatteryDeath.nano == 0) {
            return 0
        }
        return instantToDeviceEpochSeconds(timeBatteryDeath).toInt()
    }

    /**
     * Тип записи (wire byte)
     */
    enum class RecordType(val value: Byte, private val desc: String) {
        /**
         * Maps any unlisted wire byte, including 0xFF, to UNKNOWN; writing UNKNOWN back sends
         * 0xFF.
         */
        UNKNOWN(-1, ""),
        REWRITE_CYCLIC(0, "Циклическая"),
        WHILE_NOT_FULL(1, "До заполнения")
        ;

        val title: String get() = desc

        companion object {
            private val byValue = RecordType.entries.associateBy { it.value }
            /**
             * A lookup built once from entries; duplicate values would keep the last entry, but
             * all three values here are distinct.
             */
            fun fromByte(value: Byte): RecordType = byValue[value] ?: UNKNOWN
        }
    }

    enum class StartType(val value: Byte, private val desc: String) {
        UNKNOWN(-1, ""),
        TIME(0, "По времени"),
        BUTTON(1, "По кнопке")
        ;

        val title: String get() = desc

        companion object {
            private val byValue = StartType.entries.associateBy { it.value }
            /**
             * Same lookup and fallback as RecordType.fromByte; unknown start types are written
             * back as 0xFF.
             */
            fun fromByte(value: Byte): StartType = byValue[value] ?: UNKNOWN
        }
    }
}
