package com.garvimex.hid

/**
 * Запрос и ответ GET_DATA (чтение памяти измерений).
 *
 * Запрос: `[GET_DATA, (0x00 — только при includeWinReportIdByte), addr u32 LE, count u8]`,
 * где `addr` — байтовый адрес в памяти данных (0..memorySize-1), `count` — 1..56 байт.
 * Ответ: `[GET_DATA, 0x00, n, data[n]]`; при исправной работе `n == count`.
 */
object GetDataReportCodec {
    private fun addressOffset(includeWinReportIdByte: Boolean): Int = if (includeWinReportIdByte) 2 else 1

    /** Новый буфер запроса с адресом 0 и длиной 0; правится на месте [patchRequest]. */
    fun createRequestBuffer(includeWinReportIdByte: Boolean): ByteArray {
        val buf = ByteArray(addressOffset(includeWinReportIdByte) + 5)
        buf[0] = UsbCommands.GET_DATA.value
        return buf
    }

    /** Записывает адрес [offset] (u32 LE) и длину [chunkSize] (u8) в буфер [createRequestBuffer]. */
    fun patchRequest(buf: ByteArray, offset: Int, chunkSize: Int, includeWinReportIdByte: Boolean) {
        val p = addressOffset(includeWinReportIdByte)
        buf[p] = (offset and 0xFF).toByte()
        buf[p + 1] = ((offset ushr 8) and 0xFF).toByte()
        buf[p + 2] = ((offset ushr 16) and 0xFF).toByte()
        buf[p + 3] = ((offset ushr 24) and 0xFF).toByte()
        buf[p + 4] = chunkSize.toByte()
    }

    /**
     * Число байт данных в ответе: байт 2, но не больше, чем реально пришло после заголовка.
     * Ответ короче 3 байт даёт 0.
     */
    fun responsePayloadLength(resp: ByteArray): Int {
        if (resp.size < 3) return 0
        return minOf(resp[2].toInt() and 0xFF, resp.size - 3)
    }
}
