package com.garvimex.common

/**
 * Собирает 16-битное слово из старшего [hi] и младшего [lo] байтов.
 * Each byte is taken unsigned, so makeShort(0x12, 0xAB) gives 0x12AB.
 */
fun makeShort(hi: Byte, lo: Byte): Short =
    (((hi.toInt() and 0xFF) shl 8) or (lo.toInt() and 0xFF)).toShort()

/** Флаг-байт прибора: любое ненулевое значение — true. */
fun Byte.isBoolTrue(): Boolean = this != 0.toByte()
