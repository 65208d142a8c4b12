package com.garvimex.device.adjust

import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import com.garvimex.device.HPA_TO_MMHG

/**
 * Temperature and humidity of ECLERK_M_RHT and ECLERK_M_WS (RHTP). These types have no adjustment block:
 * the formulas depend on the sensor [sensorType] (from stype, see [DeviceFlags]).
 *
 * RHT measure: `[T raw, RH raw]`; WS measure: `[T raw, RH raw, T_bmp raw, P raw]`, where
 * `T_bmp = raw / 100` °C, `P = raw / 50` mmHg (divide by [HPA_TO_MMHG] for hPa).
 */
class DeviceAdjustRHT(
    deviceType: DeviceType,
    bytes: ByteArray,
    private val sensorType: DeviceFlags.SensorType,
) : DeviceAdjustNone(deviceType, bytes) {

    override fun decode(measure: IntArray): DoubleArray {
        if (measure.size < 2) return DoubleArray(measure.size) { Double.NaN }
        val rht = convertRHT(measure[0], measure[1], sensorType)
        if (deviceType != DeviceType.ECLERK_M_WS) return rht
        return DoubleArray(measure.size) { i ->
            when (i) {
                0, 1 -> rht[i]
                2 -> measure[2] / 100.0
                3 -> measure[3] / 50.0 / HPA_TO_MMHG
                else -> Double.NaN
            }
        }
    }

    companion object {
        /**
         * Raw sensor codes → `[T °C, RH %]`.
         *
         * SHT1x (14-bit T, 12-bit RH, 5 V supply): `T = 0.01·t − 40.1`;
         * `RHlin = −2.0468 + 0.0367·h − 1.5955e−6·h²`; `RH = (T − 25)(0.01 + 0.00008·h) + RHlin`,
         * clamped to 0..100.
         * SHT21/Si7021/HTU21 (16-bit): `T = −46.85 + 175.72·t/65536`, `RH = −6 + 125·h/65536`.
         */
        fun convertRHT(tRaw: Int, hRaw: Int, sensor: DeviceFlags.SensorType): DoubleArray =
            when (sensor) {
                DeviceFlags.SensorType.SHT21_SI7021_HTU21 -> {
                    val t = -46.85 + 175.72 * tRaw / 65536.0
                    val rh = -6.0 + 125.0 * hRaw / 65536.0
                    doubleArrayOf(t, rh)
                }
                DeviceFlags.SensorType.SHT1X -> {
                    val t = 0.01 * tRaw - 40.1
                    val h = hRaw.toDouble()
                    val rhLinear = -2.0468 + 0.0367 * h - 1.5955e-6 * h * h
                    val rh = ((t - 25.0) * (0.01 + 0.00008 * h) + rhLinear).coerceIn(0.0, 100.0)
                    doubleArrayOf(t, rh)
                }
            }
    }
}
