package com.garvimex.device.adjust

import com.garvimex.device.DeviceType
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Юстировка без коэффициентов и общая основа типов с блоком юстировки ([bytes] — блок без
 * заголовка ответа, читается подряд через [getByteBuffer]).
 *
 * Сырые значения без блока:
 * - ECLERK_M_T — 12-битный код в дополнительном коде, шаг 0.0625 °C (биты 12..15 не учитываются);
 * - ECLERK_M_MA, ECLERK_M_2MV — значение как есть;
 * - прочие (в т.ч. 2PT/K/P без блока) — сотые доли: `raw / 100`.
 */
open class DeviceAdjustNone(deviceType: DeviceType, bytes: ByteArray) : DeviceAdjust(deviceType) {

    private val byteBuffer: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    /** Буфер блока юстировки (LE); позиция общая, каждое чтение продвигает её. */
    protected fun getByteBuffer(): ByteBuffer = byteBuffer

    override fun decode(measure: IntArray): DoubleArray = DoubleArray(measure.size) { decode(measure[it]) }

    override fun decode(value: Int): Double = when (deviceType) {
        DeviceType.ECLERK_M_T -> thermometerM12(value)
        DeviceType.ECLERK_M_MA, DeviceType.ECLERK_M_2MV -> value.toDouble()
        else -> value / 100.0
    }

    private fun thermometerM12(raw: Int): Double {
        val code = raw and 0x0FFF
        val signed = if (code and 0x0800 != 0) code - 0x1000 else code
        return signed * 0.0625
    }
}
