package com.garvimex.hid

/**
 * GET_DATA request and answer (reading the measure memory).
 *
 * Request: `[GET_DATA, (0x00 only with includeWinReportIdByte), addr u32 LE, count u8]`,
 * where `addr` is a byte address in data memory (0..memorySize-1), `count` is 1..56 bytes.
 * Answer: `[GET_DATA, 0x00, n, data[n]]`; normally `n == count`.
 */
object GetDataReportCodec {
    private fun addressOffset(includeWinReportIdByte: Boolean): Int = if (includeWinReportIdByte) 2 else 1

    /** A new request buffer with address 0 and length 0; patched in place by [patchRequest]. */
    fun createRequestBuffer(includeWinReportIdByte: Boolean): ByteArray {
        val buf = ByteArray(addressOffset(includeWinReportIdByte) + 5)
        buf[0] = UsbCommands.GET_DATA.value
        return buf
    }

    /** Writes address [offset] (u32 LE) and length [chunkSize] (u8) into the [createRequestBuffer] buffer. */
    fun patchRequest(buf: ByteArray, offset: Int, chunkSize: Int, includeWinReportIdByte: Boolean) {
        val p = addressOffset(includeWinReportIdByte)
        buf[p] = (offset and 0xFF).toByte()
        buf[p + 1] = ((offset ushr 8) and 0xFF).toByte()
        buf[p + 2] = ((offset ushr 16) and 0xFF).toByte()
        buf[p + 3] = ((offset ushr 24) and 0xFF).toByte()
        buf[p + 4] = chunkSize.toByte()
    }

    /**
     * Data byte count in the answer: byte 2, but no more than actually came after the header.
     * An answer under 3 bytes gives 0.
     */
    fun responsePayloadLength(resp: ByteArray): Int {
        if (resp.size < 3) return 0
        return minOf(resp[2].toInt() and 0xFF, resp.size - 3)
    }
}
