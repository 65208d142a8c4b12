package com.garvimex.hid

/**
 * Контрольные суммы кадров прибора.
 */
object Checksum {
    /**
     * Fletcher-16 по первым [len] байтам [bytes] (байты без знака, обе суммы по модулю 255,
     * начальные значения 0):
     * `sum1 = (sum1 + b) % 255; sum2 = (sum2 + sum1) % 255`, результат `sum2 shl 8 or sum1`.
     *
     * В кадре (конфигурация, MFT, блок юстировки) сумма лежит в двух последних байтах,
     * little-endian: младший байт (`sum1`) первым. [len] больше размера массива ограничивается им.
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
