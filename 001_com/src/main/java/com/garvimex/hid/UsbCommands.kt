package com.garvimex.hid

/**
 * Commands of the logger's HID protocol; [value] is the command byte.
 *
 * The command byte is first in every request (and is the report id on write) and is repeated
 * as the first byte of the answer (see [ProtocolContract]). Request layouts:
 * - short request: only the command byte (`HidReportOps.makeReport(cmd)`);
 * - addressed block read / write: `[cmd, (0x00 on Windows), offset u8, count u8, data…]`
 *   (`HidReportOps.makeReport(cmd, count, offset, windowsPad)`, `ConfigWriteOps.writePayloadInChunks`);
 * - GET_DATA: see [GetDataReportCodec]; setting the time: `DeviceTimeOps.buildTimeSetReport`.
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

    /** A byte not in the table (for logs only: [fromByte] does not return null). */
    UNKNOWN(0x00),
    ;

    companion object {
        private val byValue = entries.filter { it != UNKNOWN }.associateBy { it.value }

        /** Command by byte; a byte outside the table gives [UNKNOWN]. */
        fun fromByte(value: Byte): UsbCommands = byValue[value] ?: UNKNOWN
    }
}
