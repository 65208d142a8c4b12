package com.garvimex.device

import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.hid.ProtocolContract
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A device: type, serial number, variant ([flags]), firmware, mode, configuration and adjustment.
 *
 * Built from HID answers ([Builder]) or from an .ecl file ([fromEcl]); either way the fields
 * hold the same raw bytes: type, stype, exid, serial number, 4 firmware bytes, config frame,
 * adjustment block.
 */
class Device private constructor(
    val type: DeviceType,
    val serialNumber: Int,
    val flags: DeviceFlags,
    firmwareFour: ByteArray,
    config: DeviceConfig,
    val adjust: DeviceAdjust,
    status: DeviceStatus,
) {
    private val firmwareFour: ByteArray = firmwareFour.copyOf(4)

    /** Configuration; replaced through [updateConfig] after a successful write. */
    var config: DeviceConfig = config
        private set

    /** Last mode read. */
    var status: DeviceStatus = status
        private set

    /** Device name from the configuration. */
    val name: String
        get() = config.name

    val typeTitle: String
        get() = type.title

    /** Firmware version for display, e.g. `2.1.0.7`. */
    val firmwareVersion: String
        get() = ProtocolContract.formatFirmwareVersion(firmwareFour)

    fun updateStatus(status: DeviceStatus) {
        this.status = status
    }

    fun updateConfig(config: DeviceConfig) {
        this.config = config
    }

    /** The 4 firmware version bytes as in .ecl and in the GET_FIRMWARE_VERSION answer (a copy). */
    fun eclFirmwareFourBytes(): ByteArray = firmwareFour.copyOf()

    /**
     * Whether to load all sessions with data on connect, not only the catalog.
     * Only ECLERK_M_WS (RHTP) works this way: it has no alarm thresholds for the
     * "catalog only" branch to sync.
     */
    fun eagerLoadAllSessionsOnConnect(): Boolean = type == DeviceType.ECLERK_M_WS

    /** Alarm thresholds in the config frame (T/RHT/2PT with exid1 bit 0). */
    fun supportsLegacyHazardExid(): Boolean = supportsLegacyHazard(type, flags)

    /** The config frame holds a start delay. */
    fun hasStartDelayFeature(): Boolean = config.hasStartDelayField

    /**
     * Builds a [Device] from HID answers in reading order: GET_DEVICE_TYPE (constructor),
     * GET_SERIAL_NUMBER, GET_FIRMWARE_VERSION, GET_STATUS, adjustment block, config frame
     * in parts.
     *
     * GET_DEVICE_TYPE answer: `[cmd, 0, type u8, stype u8, exid u16 LE]`; without stype/exid (a
     * 3-byte answer) they are taken as zero.
     */
    class Builder(typeResponse: ByteArray) {
        private val type: DeviceType
        private val flags: DeviceFlags
        private var serialNumber: Int = 0
        private var firmwareFour: ByteArray = ByteArray(4)
        private var status: DeviceStatus = DeviceStatus.UNKNOWN
        private var adjustBytes: ByteArray? = null
        private val rawConfig = mutableListOf<Byte>()

        init {
            val p = ProtocolContract.RESPONSE_HEADER_SIZE
            require(typeResponse.size > p) { "GET_DEVICE_TYPE: short response (${typeResponse.size} bytes)" }
            type = DeviceType.fromByte(typeResponse[p])
            val stype = typeResponse.getOrElse(p + 1) { 0 }
            val exidRaw = ((typeResponse.getOrElse(p + 2) { 0 }.toInt() and 0xFF) or
                ((typeResponse.getOrElse(p + 3) { 0 }.toInt() and 0xFF) shl 8)).toShort()
            flags = DeviceFlags(stype, if (hasExid(type.typeByte.toInt() and 0xFF, stype.toInt() and 0xFF)) exidRaw else 0)
        }

        /** Expected config frame size (the first byte received); [Int.MAX_VALUE] until it arrives. */
        val rawSizeExpected: Int
            get() = if (rawConfig.isEmpty()) Int.MAX_VALUE else rawConfig[0].toInt() and 0xFF

        /** GET_SERIAL_NUMBER: `[cmd, 0, serial u32 LE]`. */
        fun parseSerialNumber(bytes: ByteArray) {
            val p = ProtocolContract.RESPONSE_HEADER_SIZE
            require(bytes.size >= p + 4) { "GET_SERIAL_NUMBER: short response (${bytes.size} bytes)" }
            serialNumber = ByteBuffer.wrap(bytes, p, 4).order(ByteOrder.LITTLE_ENDIAN).int
        }

        /** GET_FIRMWARE_VERSION: `[cmd, 0, v0, v1, v2, v3]`. */
        fun parseSoftVersion(bytes: ByteArray) {
            firmwareFour = ProtocolContract.extractFirmwareFour(bytes)
        }

        /** GET_STATUS: `[cmd, 0, code u8]`. */
        fun parseStatus(bytes: ByteArray) {
            status = parseDeviceStatus(bytes)
        }

        /** Adjustment block as `readAdjustPayload` gives it: `[0, 0, size]` and the block data. */
        fun parseAdjust(payload: ByteArray) {
            adjustBytes = if (payload.size > 3) payload.copyOfRange(3, payload.size) else ByteArray(0)
        }

        /** Next part of the config frame: GET_CONFIG answer `[cmd, 0, n, data[n]]`. */
        fun parseConfig(chunk: ByteArray) {
            val n = chunk.getOrNull(2)?.toInt()?.and(0xFF) ?: 0
            val end = minOf(3 + n, chunk.size)
            for (i in 3 until end) rawConfig += chunk[i]
        }

        fun peekedDeviceType(): DeviceType = type

        fun peekedSerialNumber(): Int = serialNumber

        fun peekedTypeTitle(): String = type.title

        fun peekedStatus(): DeviceStatus = status

        fun build(): Device {
            val size = rawSizeExpected
            val frame = rawConfig.take(minOf(size, rawConfig.size)).toByteArray()
            val typeInt = type.typeByte.toInt() and 0xFF
            val exid1 = flags.legacyFileExidShort.toInt() and 0xFF
            val config = DeviceConfig(
                frame,
                configParamKind(typeInt, flags),
                DeviceConfigParamKind.overlayStartDelayInHazardBlockEcl(typeInt, exid1),
            )
            return Device(
                type = type,
                serialNumber = serialNumber,
                flags = flags,
                firmwareFour = firmwareFour,
                config = config,
                adjust = DeviceAdjust.forDevice(type, adjustBytes, flags),
                status = status,
            )
        }

        companion object {
            /**
             * Mode from the GET_STATUS answer `[cmd, 0, code]`: 1 OFF, 2 ON, 3 WAIT, 4 ERROR;
             * any other code or an answer shorter than 3 bytes is UNKNOWN.
             */
            fun parseDeviceStatus(bytes: ByteArray): DeviceStatus {
                val code = bytes.getOrNull(ProtocolContract.RESPONSE_HEADER_SIZE)?.toInt()?.and(0xFF)
                    ?: return DeviceStatus.UNKNOWN
                return when (code) {
                    1 -> DeviceStatus.OFF
                    2 -> DeviceStatus.ON
                    3 -> DeviceStatus.WAIT
                    4 -> DeviceStatus.ERROR
                    else -> DeviceStatus.UNKNOWN
                }
            }
        }
    }

    companion object {
        /**
         * A device from .ecl data (or a re-read adjustment): raw bytes of type, stype, exid,
         * serial number, firmware and adjustment block ([adjustBytes] without header, null means no
         * block). Mode is UNKNOWN until [updateStatus] sets it.
         */
        fun fromEcl(
            type: DeviceType,
            serialNumber: Int,
            config: DeviceConfig,
            adjustBytes: ByteArray?,
            stype: Byte,
            exid: Short,
            firmware: ByteArray,
        ): Device {
            val flags = DeviceFlags(stype, exid)
            return Device(
                type = type,
                serialNumber = serialNumber,
                flags = flags,
                firmwareFour = firmware,
                config = config,
                adjust = DeviceAdjust.forDevice(type, adjustBytes, flags),
                status = DeviceStatus.UNKNOWN,
            )
        }
    }
}

/**
 * Config frame (ctrl param) length on the wire: 81 for RHT with alarm thresholds, 77 for T/2PT with
 * thresholds, else 69. Frame: 50 bytes of common fields, a tail by [DeviceConfigParamKind], reserve,
 * CRC in the last two bytes.
 */
fun hidFileCtrlParamWireBytes(type: DeviceType, flags: DeviceFlags): Int = when {
    !supportsLegacyHazard(type, flags) -> 69
    type == DeviceType.ECLERK_M_RHT -> 81
    else -> 77
}

/** exid is in the answer (and in .ecl) only for the extended variant (stype bit 3), except type K (4). */
private fun hasExid(typeInt: Int, stype: Int): Boolean = typeInt != 4 && (stype shr 3 and 1) == 1

private fun supportsLegacyHazard(type: DeviceType, flags: DeviceFlags): Boolean {
    val typeInt = type.typeByte.toInt() and 0xFF
    val stype = flags.legacyFileSubtypeByte.toInt() and 0xFF
    val exid1 = flags.legacyFileExidShort.toInt() and 0xFF
    return typeInt in 1..3 && hasExid(typeInt, stype) && (exid1 and 0x01) != 0
}

/** Kind of config frame tail; the same rule as for .ecl (EclImporter). */
private fun configParamKind(typeInt: Int, flags: DeviceFlags): DeviceConfigParamKind {
    val stype = flags.legacyFileSubtypeByte.toInt() and 0xFF
    if (!hasExid(typeInt, stype)) return DeviceConfigParamKind.STANDARD
    val exid1 = flags.legacyFileExidShort.toInt() and 0xFF
    if (typeInt in 1..3 && (exid1 and 0x01) != 0) return DeviceConfigParamKind.STANDARD
    if ((exid1 and 0x04) != 0) return DeviceConfigParamKind.DELAY
    return DeviceConfigParamKind.STANDARD
}
