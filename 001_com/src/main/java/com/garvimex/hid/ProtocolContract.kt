package com.garvimex.hid

/**
 * General shape of a device answer.
 *
 * Every answer starts with a two-byte header:
 * - byte 0: the request's command byte ([UsbCommands.value]);
 * - byte 1: reserved, the device writes 0x00 (the program does not read it).
 *
 * Then, by command:
 * - answers to addressed reads (GET_CONFIG, GET_ADJUST, GET_MFT, GET_DATA): byte 2 is the number
 *   of data bytes `n`, data from byte 3 (`[cmd, 0, n, data[n]]`);
 * - other answers carry their fields right from byte 2 (type, serial number, firmware version,
 *   status, time, last measure); answers to write and control commands are only the header.
 */
object ProtocolContract {
    /** Answer header length: the command byte and the reserved byte. */
    internal const val RESPONSE_HEADER_SIZE: Int = 2

    /** Offset of the 4 firmware version bytes in the GET_FIRMWARE_VERSION answer. */
    private const val FIRMWARE_OFFSET: Int = RESPONSE_HEADER_SIZE

    /**
     * Checks the answer header: not shorter than [RESPONSE_HEADER_SIZE] and byte 0 equals [command].
     * Otherwise [IllegalStateException] (DeviceService retries the exchange).
     */
    fun requireReportHeader(response: ByteArray, command: Byte) {
        check(response.size >= RESPONSE_HEADER_SIZE) {
            "HID response too short: ${response.size} byte(s) for command 0x%02X".format(command.toInt() and 0xFF)
        }
        check(response[0] == command) {
            "HID response header 0x%02X does not match command 0x%02X".format(
                response[0].toInt() and 0xFF,
                command.toInt() and 0xFF,
            )
        }
    }

    /**
     * The 4 firmware version bytes from the GET_FIRMWARE_VERSION answer (`[cmd, 0, v0, v1, v2, v3]`).
     * Bytes missing from a short answer are zero.
     */
    fun extractFirmwareFour(response: ByteArray): ByteArray =
        ByteArray(4) { i -> response.getOrElse(FIRMWARE_OFFSET + i) { 0 } }

    /** First bytes of the answer in hex for the log (at most 16). */
    fun firmwareResponseHexPreview(response: ByteArray): String =
        response.take(16).joinToString(" ") { b -> (b.toInt() and 0xFF).toString(16).padStart(2, '0') }

    /** Firmware version for display: 4 unsigned bytes joined by dots, e.g. `2.1.0.7`. */
    fun formatFirmwareVersion(raw4: ByteArray): String =
        raw4.take(4).joinToString(".") { b -> (b.toInt() and 0xFF).toString() }
}
