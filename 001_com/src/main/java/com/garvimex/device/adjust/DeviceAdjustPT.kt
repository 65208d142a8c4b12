/*
 * Turns raw two-channel ADC readings into calibrated PT1000 temperatures. The init block reads a
 * block of at least 38 bytes, holding a header, four data floats, four udata floats and a crc. It
 * then builds one calibration function per channel from those floats. decode passes each raw value
 * through tcCalc and then through that channel's calibration, and both calibrate overloads reuse
 * the same map.
 */
package com.garvimex.device.adjust

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Adjustments for [DeviceType.ECLERK_M_2PT] devices
 */
class DeviceAdjustPT(deviceType: DeviceType, bytes: ByteArray) : DeviceAdjustNone(deviceType, bytes) {

    val size: Int
    val type: UByte
    val password: Int
    val data: List<Float>
    val udata: List<Float>
    val crc: Int

    val calibrationMap: Map<DeviceChannel, (value: Float) -> Float>

    init {
        require(deviceType == DEVICE_TYPE)
        require(bytes.size >= 38) // 1+1+2+4*4+4*4+2=38

        // The reads assume getByteBuffer() returns one buffer whose position advances with each
        // get, so the order of these lines fixes which bytes each field takes.
        size     = getByteBuffer().get().toInt() and 0xff
        type     = getByteBuffer().get().toUByte()
        password = getByteBuffer().getShort().toInt() and 0xffff
        data     = List(4) { getByteBuffer().getFloat() }
        udata    = List(4) { getByteBuffer().getFloat() }
        crc      = getByteBuffer().getShort().toInt() and 0xffff

        calibrationMap = mapOf(
            DEVICE_TYPE.channels[0] to { value: Float ->
                var temp = value
                // Each stage adds an offset and then scales. For example, value 20 with data[0]=1
                // and data[1]=2 gives 42 before the udata stage.
                temp = (temp + data[0]) * data[1]
                temp = (temp + udata[0]) * udata[1]
                temp
            },
            DEVICE_TYPE.channels[1] to { value: Float ->
                var temp = value
                temp = (temp + data[2]) * data[3]
                temp = (temp + udata[2]) * udata[3]
                temp
            }
        )
    }

    override fun decode(measure: IntArray): DoubleArray {
        require(measure.size == 2) { "2PT expects 2 channels" }
        val result = DoubleArray(2)
        for (i in 0..1) {
            val temp = tcCalc(measure[i]).toFloat()
            // The !! holds because the map has a key for both channels of DEVICE_TYPE, which init
            // requires deviceType to equal.
            val calibrate = calibrationMap[DEVICE_TYPE.channels[i]]!!
            result[i] = calibrate(temp).toDouble()
        }
        return result
    }

    override fun calibrate(value: Float, channel: DeviceChannel): Float {
        val calibrate = calibrationMap[channel]!!
        return calibrate(value)
    }

    override fun calibrate(measures: List<Float>): List<Float> {
        // measures needs at least as many items as there are channels, or indexing throws.
        return deviceType.channels.mapIndexed { index, channel ->
            val calibrate = calibrationMap[channel]!!
            calibrate(measures[index])
        }
    }

    companion object {
        private val DEVICE_TYPE = DeviceType.ECLERK_M_2PT

        /**
         * Преобразование "сырых данных" в температуру
         */
        fun tcCalc(raw: Int): Double {
            // Clamping keeps rDec between 1814 and 18267 tenths of an ohm, so r passed to rconv2
            // stays between 181.4 and 1826.7 Ω after integer division.
            val clampedAdc = raw.coerceIn(2900, 29200)

            // 1) переводим АЦП → сопротивление в единицах 0.1 Ом
            val rDec = clampedAdc * 41000L / 65536L

            // 2) сопротивление → температура
            return rconv2(rDec / 10.0)
        }

        fun rconv2(r: Double): Double {
            // константы для PT1000
            val A = 0.0039083
            val B = -0.000000577500
            val R0 = 1000.0

            // At or above R0, this solves r = R0(1 + A·t + B·t²) for t with the quadratic formula.
            // For example, r = 1000 gives a discriminant of a² and t = 0.
            if (r >= R0) {
                val a = R0 * A
                val b = -a
                val discriminant = a * a - 4 * R0 * B * (R0 - r)
                if (discriminant < 0) return 0.0    // отрицательный дискриминант
                return (b + sqrt(discriminant)) / (2 * R0 * B)
            } else {
                // Below R0, temperature is a polynomial in w = r/R0 − 1 with powers 1 to 4. For
                // example, r = 900 gives w = −0.1 and t ≈ −25.49.
                val D1 = doubleArrayOf(255.819, 9.1455, -2.92363, 1.7909)
                var t = 0.0
                val w = (r / R0 - 1.0)
                for (i in D1.indices)
                    t += D1[i] * w.pow(i + 1)
                return t
            }
        }
    }
}
