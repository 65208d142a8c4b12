package com.garvimex.hid

/**
 * Checksums of device frames.
 */
object Checksum {
    /**
     * Fletcher-16 over the first [len] bytes of [bytes] (unsigned bytes, both sums modulo 255,
     * starting at 0):
     * `sum1 = (sum1 + b) % 255; sum2 = (sum2 + sum1) % 255`, result `sum2 shl 8 or sum1`.
     *
     * In a frame (configuration, MFT, adjustment block) the sum is in the last two bytes,
     * little-endian: the low byte (`sum1`) first. A [len] larger than the array is capped to it.
     */
    fun fletcher16UsbLegacy(bytes: ByteArray, len: Int): Int {
        var sum1 = 0
        var sum2 = 0
        val n = len.coerceIn(0, bytes.size)
        for (i in 0 until n) {
            sum1 = (sum1 + (bytes[i].toInt() and 0xFF)) % 255
            sum2 = (sum2 + sum1) % 255
        }
        return (sum2 shl 8) or sum1
    }
}
