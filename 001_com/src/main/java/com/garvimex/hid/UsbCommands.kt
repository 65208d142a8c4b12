package com.garvimex.hid

/**
 * Команды HID-протокола логгера; [value] — байт команды.
 *
 * Байт команды стоит первым в каждом запросе (и служит report id при записи) и повторяется
 * первым байтом ответа (см. [ProtocolContract]). Раскладки запросов:
 * - короткий запрос — только байт команды (`HidReportOps.makeReport(cmd)`);
 * - адресное чтение / запись блока — `[cmd, (0x00 на Windows), offset u8, count u8, данные…]`
 *   (`HidReportOps.makeReport(cmd, count, offset, windowsPad)`, `ConfigWriteOps.writePayloadInChunks`);
 * - GET_DATA — см. [GetDataReportCodec]; установка времени — `DeviceTimeOps.buildTimeSetReport`.
 */
enum class UsbCommands(val value: Byte) {
    GET_DEVICE_TYPE(0x01),
    GET_SERIAL_NUMBER(0x02),
    GET_FIRMWARE_VERSION(0x03),
    GET_STATUS(0x04),
    SET_STATUS(0x05),
    TIME_GET(0x06),
    TIME_SET(0x07),
    GET_CONFIG(0x08),
    WRT_CONFIG(0x09),
    GET_ADJUST(0x0A),
    WRT_ADJUST(0x0B),
    GET_MFT(0x0C),
    SET_MFT(0x0D),
    GET_DATA(0x0E),
    RESET_DATA(0x0F),
    RESET_DEVICE(0x10),
    LET_MEASURE_ONCE(0x11),
    GET_MEASURE_LAST(0x12),

    /** Байт, которого нет в таблице (только для журналов: [fromByte] не возвращает null). */
    UNKNOWN(0x00),
    ;

    companion object {
        private val byValue = entries.filter { it != UNKNOWN }.associateBy { it.value }

        /** Команда по байту; байт вне таблицы даёт [UNKNOWN]. */
        fun fromByte(value: Byte): UsbCommands = byValue[value] ?: UNKNOWN
    }
}
