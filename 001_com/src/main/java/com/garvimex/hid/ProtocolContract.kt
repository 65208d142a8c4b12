package com.garvimex.hid

/**
 * Общий вид ответа прибора.
 *
 * Каждый ответ начинается заголовком из двух байт:
 * - байт 0 — байт команды запроса ([UsbCommands.value]);
 * - байт 1 — резерв, прибор пишет 0x00 (программа его не читает).
 *
 * Дальше по команде:
 * - ответы на адресное чтение (GET_CONFIG, GET_ADJUST, GET_MFT, GET_DATA): байт 2 — число байт
 *   данных `n`, данные с байта 3 (`[cmd, 0, n, data[n]]`);
 * - остальные ответы несут свои поля сразу с байта 2 (тип, серийный номер, версия прошивки,
 *   статус, время, последний замер); ответы на команды записи и управления — только заголовок.
 */
object ProtocolContract {
    /** Длина заголовка ответа: байт команды и резервный байт. */
    internal const val RESPONSE_HEADER_SIZE: Int = 2

    /** Смещение 4 байт версии прошивки в ответе GET_FIRMWARE_VERSION. */
    private const val FIRMWARE_OFFSET: Int = RESPONSE_HEADER_SIZE

    /**
     * Проверка заголовка ответа: не короче [RESPONSE_HEADER_SIZE] и байт 0 равен [command].
     * Иначе [IllegalStateException] (DeviceService повторяет обмен).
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
     * 4 байта версии прошивки из ответа GET_FIRMWARE_VERSION (`[cmd, 0, v0, v1, v2, v3]`).
     * Недостающие байты короткого ответа — нули.
     */
    fun extractFirmwareFour(response: ByteArray): ByteArray =
        ByteArray(4) { i -> response.getOrElse(FIRMWARE_OFFSET + i) { 0 } }

    /** Первые байты ответа в hex для журнала (не больше 16). */
    fun firmwareResponseHexPreview(response: ByteArray): String =
        response.take(16).joinToString(" ") { b -> (b.toInt() and 0xFF).toString(16).padStart(2, '0') }

    /** Версия прошивки для показа: 4 байта без знака через точку, например `2.1.0.7`. */
    fun formatFirmwareVersion(raw4: ByteArray): String =
        raw4.take(4).joinToString(".") { b -> (b.toInt() and 0xFF).toString() }
}
