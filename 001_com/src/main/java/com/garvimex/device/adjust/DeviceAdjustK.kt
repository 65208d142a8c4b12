package com.garvimex.device.adjust

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import kotlin.math.exp

/**
 * Adjustment of [DeviceType.ECLERK_M_K] (type K thermocouple with cold junction compensation).
 *
 * Block (30 bytes, LE): `size u8, type u8, password u16, kOffset f32, kIncline f32, cjOffset f32,
 * cjSlope f32, tAdjOffset f32, tAdjSlope f32, crc u16`.
 *
 * Measure `[m0, m1]`:
 * - m1 is the cold junction, offset binary in steps of 1/256 °C:
 *   `Tcold = ((m1 − 32768) / 256 + cjOffset) · cjSlope`;
 * - m0 is the thermo-EMF ADC value, signed 16-bit: `E = (m0 + kOffset) · kIncline` µV;
 *   `T = T_K(E + E_K(Tcold))` by NIST ITS-90 for type K, then the adjustment
 *   `Thot = (T + tAdjOffset) · tAdjSlope`.
 */
class DeviceAdjustK(deviceType: DeviceType, bytes: ByteArray) : DeviceAdjustNone(deviceType, bytes) {

    val size: Int
    val type: UByte
    val password: Int
    /** kOffset, kIncline, cjOffset, cjSlope. */
    val data: List<Float>
    /** tAdjOffset, tAdjSlope: adjustment of the thermocouple channel. */
    val udata: List<Float>
    val crc: Int

    init {
        require(deviceType == DeviceType.ECLERK_M_K)
        require(bytes.size >= 30) // 1+1+2+6*4+2=30

        size     = getByteBuffer().get().toInt() and 0xff
        type     = getByteBuffer().get().toUByte()
        password = getByteBuffer().getShort().toInt() and 0xffff
        data     = List(4) { getByteBuffer().getFloat() }
        udata    = List(2) { getByteBuffer().getFloat() }
        crc      = getByteBuffer().getShort().toInt() and 0xffff
    }

    override fun decode(measure: IntArray): DoubleArray {
        require(measure.size == 2) { "K expects 2 channels" }
        val tCold = coldJunction(measure[1])
        val emfMv = (measure[0].toShort() + data[0]) * data[1] / 1000.0
        val t = emfToTemperature(emfMv + temperatureToEmf(tCold))
        return doubleArrayOf(calibrate(t.toFloat(), deviceType.channels[0]).toDouble(), tCold)
    }

    override fun calibrate(value: Float, channel: DeviceChannel): Float =
        if (channel == deviceType.channels[0]) (value + udata[0]) * udata[1] else value

    override fun calibrate(measures: List<Float>): List<Float> =
        deviceType.channels.mapIndexed { index, channel -> calibrate(measures[index], channel) }

    private fun coldJunction(raw: Int): Double = ((raw - 32768) / 256.0 + data[2]) * data[3]

    companion object {
        /** NIST ITS-90 forward function, type K: °C → mV. */
        fun temperatureToEmf(t: Double): Double {
            if (t < 0.0) return poly(EMF_NEG, t)
            val d = t - 126.9686
            return poly(EMF_POS, t) + 0.1185976 * exp(-1.183432e-4 * d * d)
        }

        /** NIST ITS-90 inverse function, type K: mV → °C (−200..1372 °C). */
        fun emfToTemperature(e: Double): Double = when {
            e < 0.0 -> poly(INV_NEG, e)
            e < 20.644 -> poly(INV_MID, e)
            else -> poly(INV_HIGH, e)
        }

        private fun poly(c: DoubleArray, x: Double): Double {
            var r = 0.0
            for (i in c.indices.reversed()) r = r * x + c[i]
            return r
        }

        private val EMF_NEG = doubleArrayOf(
            0.0, 3.94501280250e-2, 2.36223735980e-5, -3.28589067840e-7, -4.99048287770e-9,
            -6.75090591730e-11, -5.74103274280e-13, -3.10888728940e-15, -1.04516093650e-17,
            -1.98892668780e-20, -1.63226974860e-23,
        )
        private val EMF_POS = doubleArrayOf(
            -1.76004136860e-2, 3.89212049750e-2, 1.85587700320e-5, -9.94575928740e-8,
            3.18409457190e-10, -5.60728448890e-13, 5.60750590590e-16, -3.20207200030e-19,
            9.71511471520e-23, -1.21047212750e-26,
        )
        private val INV_NEG = doubleArrayOf(
            0.0, 2.5173462e1, -1.1662878, -1.0833638, -8.9773540e-1, -3.7342377e-1,
            -8.6632643e-2, -1.0450598e-2, -5.1920577e-4,
        )
        private val INV_MID = doubleArrayOf(
            0.0, 2.508355e1, 7.860106e-2, -2.503131e-1, 8.315270e-2, -1.228034e-2,
            9.804036e-4, -4.413030e-5, 1.057734e-6, -1.052755e-8,
        )
        private val INV_HIGH = doubleArrayOf(
            -1.318058e2, 4.830222e1, -1.646031, 5.464731e-2, -9.650715e-4, 8.802193e-6, -3.110810e-8,
        )
    }
}
