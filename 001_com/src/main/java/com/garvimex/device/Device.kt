package com.garvimex.device

import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.hid.ProtocolContract
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Прибор: тип, серийный номер, исполнение ([flags]), прошивка, режим, конфигурация и юстировка.
 *
 * Собирается из ответов HID ([Builder]) или из файла .ecl ([fromEcl]); в обоих случаях поля
 * хранят те же сырые байты: тип, stype, exid, серийный номер, 4 байта прошивки, кадр конфигурации,
 * блок юстировки.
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

    /** Конфигурация; после успешной записи заменяется через [updateConfig]. */
    var config: DeviceConfig = config
        private set

    /** Последний прочитанный режим. */
    var status: DeviceStatus = status
        private set

    /** Имя прибора из конфигурации. */
    val name: String
        get() = config.name

    val typeTitle: String
        get() = type.title

    /** Версия прошивки для показа, например `2.1.0.7`. */
    val firmwareVersion: String
        get() = ProtocolContract.formatFirmwareVersion(firmwareFour)

    fun updateStatus(status: DeviceStatus) {
        this.status = status
    }

    fun updateConfig(config: DeviceConfig) {
        this.config = config
    }

    /** 4 байта версии прошивки, как они лежат в .ecl и в ответе GET_FIRMWARE_VERSION (копия). */
    fun eclFirmwareFourBytes(): ByteArray = firmwareFour.copyOf()

    /**
     * Загружать ли при подключении все сессии с данными, а не только каталог.
     * Так работает только ECLERK_M_WS (RHTP): у него нет порогов тревоги, которые синхронизирует
     * ветка «только каталог».
     */
    fun eagerLoadAllSessionsOnConnect(): Boolean = type == DeviceType.ECLERK_M_WS

    /** Пороги тревоги в кадре конфигурации (T/RHT/2PT с битом 0 exid1). */
    fun supportsLegacyHazardExid(): Boolean = supportsLegacyHazard(type, flags)

    /** Кадр конфигурации содержит задержку старта. */
    fun hasStartDelayFeature(): Boolean = config.hasStartDelayField

    /**
     * Сборка [Device] из ответов HID в порядке чтения: GET_DEVICE_TYPE (конструктор),
     * GET_SERIAL_NUMBER, GET_FIRMWARE_VERSION, GET_STATUS, блок юстировки, кадр конфигурации
     * по частям.
     *
     * Ответ GET_DEVICE_TYPE: `[cmd, 0, type u8, stype u8, exid u16 LE]`; без stype/exid (ответ из
     * 3 байт) они считаются нулями.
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

        /** Ожидаемый размер кадра конфигурации (первый принятый байт), пока он не получен — [Int.MAX_VALUE]. */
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

        /** Блок юстировки в виде `readAdjustPayload`: `[0, 0, size]` и данные блока. */
        fun parseAdjust(payload: ByteArray) {
            adjustBytes = if (payload.size > 3) payload.copyOfRange(3, payload.size) else ByteArray(0)
        }

        /** Очередная часть кадра конфигурации: ответ GET_CONFIG `[cmd, 0, n, data[n]]`. */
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
             * Режим из ответа GET_STATUS `[cmd, 0, code]`: 1 — OFF, 2 — ON, 3 — WAIT, 4 — ERROR;
             * другой код или ответ короче 3 байт — UNKNOWN.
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
         * Прибор из данных .ecl (или перечитанной юстировки): сырые байты типа, stype, exid,
         * серийного номера, прошивки и блока юстировки ([adjustBytes] — без заголовка, null — нет
         * блока). Режим — UNKNOWN, пока не задан [updateStatus].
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
 * Длина кадра конфигурации (ctrl param) на проводе: 81 — RHT с порогами тревоги, 77 — T/2PT с
 * порогами, иначе 69. Кадр: 50 байт общих полей, хвост по [DeviceConfigParamKind], резерв, CRC в
 * двух последних байтах.
 */
fun hidFileCtrlParamWireBytes(type: DeviceType, flags: DeviceFlags): Int = when {
    !supportsLegacyHazard(type, flags) -> 69
    type == DeviceType.ECLERK_M_RHT -> 81
    else -> 77
}

/** exid есть в ответе (и в .ecl) только у расширенного исполнения (бит 3 stype), кроме типа K (4). */
private fun hasExid(typeInt: Int, stype: Int): Boolean = typeInt != 4 && (stype shr 3 and 1) == 1

private fun supportsLegacyHazard(type: DeviceType, flags: DeviceFlags): Boolean {
    val typeInt = type.typeByte.toInt() and 0xFF
    val stype = flags.legacyFileSubtypeByte.toInt() and 0xFF
    val exid1 = flags.legacyFileExidShort.toInt() and 0xFF
    return typeInt in 1..3 && hasExid(typeInt, stype) && (exid1 and 0x01) != 0
}

/** Вид хвоста кадра конфигурации — то же правило, что для .ecl (EclImporter). */
private fun configParamKind(typeInt: Int, flags: DeviceFlags): DeviceConfigParamKind {
    val stype = flags.legacyFileSubtypeByte.toInt() and 0xFF
    if (!hasExid(typeInt, stype)) return DeviceConfigParamKind.STANDARD
    val exid1 = flags.legacyFileExidShort.toInt() and 0xFF
    if (typeInt in 1..3 && (exid1 and 0x01) != 0) return DeviceConfigParamKind.STANDARD
    if ((exid1 and 0x04) != 0) return DeviceConfigParamKind.DELAY
    return DeviceConfigParamKind.STANDARD
}
