package com.garvimex.device.adjust

import com.garvimex.device.DeviceType
import com.garvimex.device.MMHG_TO_HPA

/**
 * Adjustment of [DeviceType.ECLERK_M_P] (pressure with temperature compensation).
 *
 * Block (79 bytes, LE): `size u8, type u8, password u16, pMin f32, pMax f32, uMin f32, uMax f32,
 * tRef f32, tcLin f32, tcQuad f32, reserved[45], crc u16`; pMin/pMax in mmHg,
 * uMin/uMax in device units (raw pressure sensor code).
 *
 * Measure `[m0, m1]`:
 * - m0 is temperature in the [convertT2] format;
 * - m1 is the pressure code: `u = m1 − (tcLin·dt + tcQuad·dt²)`, `dt = T − tRef`;
 *   `P = pMin + (u − uMin)·(pMax − pMin)/(uMax − uMin)` mmHg, the result is in hPa.
 */
class DeviceAdjustP(deviceType: DeviceType, bytes: ByteArray) : DeviceAdjustNone(deviceType, bytes) {

    val size: Int
    val type: UByte
    val password: Int
    /** pMin, pMax, uMin, uMax. */
    val data: List<Float>
    /** tRef, tcLin, tcQuad. */
    val tcomp: List<Float>
    val crc: Int

    init {
        require(deviceType == DeviceType.ECLERK_M_P)
        require(bytes.size >= 79) // 1+1+2+7*4+45+2=79

        size     = getByteBuffer().get().toInt() and 0xff
        type     = getByteBuffer().get().toUByte()
        password = getByteBuffer().getShort().toInt() and 0xffff
        data     = List(4) { getByteBuffer().getFloat() }
        tcomp    = List(3) { getByteBuffer().getFloat() }
        getByteBuffer().position(getByteBuffer().position() + 45)
        crc      = getByteBuffer().getShort().toInt() and 0xffff
    }

    override fun decode(measure: IntArray): DoubleArray {
        require(measure.size == 2) { "P expects 2 channels" }
        val t = convertT2(measure[0])
        val dt = t - tcomp[0]
        val u = measure[1] - (tcomp[1] * dt + tcomp[2] * dt * dt)
        val pMmHg = data[0] + (u - data[2]) * (data[1] - data[0]) / (data[3] - data[2])
        return doubleArrayOf(t, pMmHg * MMHG_TO_HPA)
    }

    companion object {
        /**
         * Thermometer temperature: signed 16-bit, 1/256 °C (whole degrees in the high byte,
         * sixteenths in bits 4..7). Example: 0x1980 → 25.5, 0xFF00 → −1.0.
         */
        fun convertT2(raw: Int): Double = raw.toShort() / 256.0
    }
}
