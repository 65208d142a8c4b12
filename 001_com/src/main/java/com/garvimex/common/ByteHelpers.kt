package com.garvimex.common

/**
 * Builds a 16-bit word from the high [hi] and low [lo] bytes.
 * Each byte is taken unsigned, so makeShort(0x12, 0xAB) gives 0x12AB.
 */
fun makeShort(hi: Byte, lo: Byte): Short =
    (((hi.toInt() and 0xFF) shl 8) or (lo.toInt() and 0xFF)).toShort()

/** Device flag byte: any non-zero value is true. */
fun Byte.isBoolTrue(): Boolean = this != 0.toByte()
