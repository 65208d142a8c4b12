package com.garvimex.device.adjust

import com.garvimex.device.DeviceType
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Adjustment without coefficients and the common base of types with an adjustment block ([bytes] is the block
 * without the answer header, read in sequence through [getByteBuffer]).
 *
 * Raw values without a block:
 * - ECLERK_M_T: 12-bit two's complement code, step 0.0625 °C (bits 12..15 ignored);
 * - ECLERK_M_MA, ECLERK_M_2MV: the value as is;
 * - others (incl. 2PT/K/P without a block): hundredths, `raw / 100`.
 */
open class DeviceAdjustNone(deviceType: DeviceType, bytes: ByteArray) : DeviceAdjust(deviceType) {

    private val byteBuffer: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    /** Adjustment block buffer (LE); the position is shared, each read advances it. */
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
