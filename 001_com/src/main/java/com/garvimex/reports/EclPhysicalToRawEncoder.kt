/*
 * Converts per-channel physical readings into 16-bit raw codes that the device's own decode
 * routines map back to those readings. encodeSessionPayload walks the samples in order, gathers
 * one value per channel into a row and passes it to encodeRow. encodeRow picks a conversion by
 * device type: fixed linear formulas for some types, and a search over the calibration object's
 * decode for others, through invertScalar, invertNonMonotonic, coarseMinError and bestAround. Each
 * code is written as an unsigned little-endian short.
 */
package com.garvimex.reports

import com.garvimex.device.Device
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import com.garvimex.device.HPA_TO_MMHG
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.device.adjust.DeviceAdjustP
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.device.adjust.DeviceAdjustRHT
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Обратное преобразование физических величин (или уже «сырых» ходов) → сырые n-битные коды АЦП.
 *
 * Нелинейные ветки (SHT1x, DS18B20/P, K, PT) решаются **бинарным поиском** по функции декодирования
 * калибровки прибора (если она монотонна), иначе — грубый прогон + локальное уточнение.
 *
 * Формат побайтовый: каждый канал — **u16 little-endian**, конкатенация по каналам `0..N-1`,
 * затем на следующий шаг измерения идёт та же длина.
 *
 * Вектор [measures]: **длина = количество каналов** `channelsNumber`; `measures[c][i]` — значение канала `c`
 * на отсчёте `i`. Недостающие отсчёты заменяются нулём.
 */
object EclPhysicalToRawEncoder {

    /**
     * Upper bound of the SHT1x humidity code search in encodeRht; 4095 is the largest 12-bit
     * value.
     */
    private const val SHT1X_RH_RAW_MAX = 4095

    /**
     * @param device с прочитанным [Device.adjust] (и при необходимости [Device.flags] для RHT/WS)
     * @param measures `measures[c]` — физические значения **канала** `c` на всех `measuresCount` отсчётах
     * @return полезная нагрузка кадра (`measuresCount * channels * 2` байт)
     */
    fun encodeSessionPayload(
        device: Device,
        measures: List<DoubleArray>,
        measuresCount: Int,
    ): ByteArray {
        // A non-positive count returns an empty payload before any channel check, so mismatched
        // inputs pass here.
        if (measuresCount <= 0) return ByteArray(0)
        val ch = measures.size
        val expect = device.type.channelsNumber
        // A type with zero channels is written as one channel at 2 bytes per sample, so 3 samples
        // give 6 bytes.
        if (expect == 0) {
            require(ch == 1) { "ECLERK_M_MA / ECLERK_M_2MV: ожидается один массив канала, получено $ch" }
            val out = ByteArray(measuresCount * 2)
            val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until measuresCount) {
                // Samples past the end of a shorter array become 0.0 and encode as code 0.
                val v = measures[0].getOrElse(i) { 0.0 }
                bb.putShort(identityRaw(v).toShort())
            }
            return out
        }
        require(ch == expect) { "measure channels=$ch, device.channels=$expect" }
        // Samples go one after another, each holding all channels, so 4 channels and 10 samples
        // give 80 bytes.
        val out = ByteArray(measuresCount * ch * 2)
        val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        // One buffer serves every sample; each pass overwrites all of its slots before encodeRow
        // reads them.
        val row = DoubleArray(ch)
        for (i in 0 until measuresCount) {
            for (c in 0 until ch) {
                row[c] = measures[c].getOrElse(i) { 0.0 }
            }
            for (raw in encodeRow(device, row)) {
                // toShort keeps the low 16 bits, so codes above 0x7FFF still come out as the right
                // unsigned bytes.
                bb.putShort(raw.toShort())
            }
        }
        return out
    }

    /**
     * Кодирует один отсчёт по всем каналам. [physical] — **физическая** величина по каналам.
     */
    fun encodeRow(device: Device, physical: DoubleArray): IntArray {
        val expect = device.type.channelsNumber
        if (expect == 0) {
            require(physical.size == 1) { "physical.size=${physical.size}, ожидается 1 для MA/2MV" }
            return intArrayOf(identityRaw(physical[0]))
        }
        require(physical.size == expect && physical.isNotEmpty()) {
            "physical.size=${physical.size}, device.channels=$expect"
        }

        return when (device.type) {
            // Channel 0 is temperature and channel 1 is humidity; the sensor type from the flags
            // selects the formula.
            DeviceType.ECLERK_M_RHT -> {
                val st = device.flags.sensorType
                encodeRht(st, physical[0], physical[1])
            }
            DeviceType.ECLERK_M_WS -> {
                val st = device.flags.sensorType
                encodeWs(st, physical)
            }
            DeviceType.ECLERK_M_T -> {
                intArrayOf(encodeThermometerM12(physical[0]))
            }
            // Without a DeviceAdjustPT, each value falls back to rounding value × 100.
            DeviceType.ECLERK_M_2PT -> {
                (device.adjust as? DeviceAdjustPT)
                    ?.let { encode2pt(it, physical) }
                    ?: intArrayOf(scaled100Raw(physical[0]), scaled100Raw(physical[1]))
            }
            DeviceType.ECLERK_M_K -> {
                (device.adjust as? DeviceAdjustK)
                    ?.let { encodeK(it, physical) }
                    ?: intArrayOf(scaled100Raw(physical[0]), scaled100Raw(physical[1]))
            }
            DeviceType.ECLERK_M_P -> {
                (device.adjust as? DeviceAdjustP)
                    ?.let { encodeP(it, physical) }
                    ?: intArrayOf(scaled100Raw(physical[0]), scaled100Raw(physical[1]))
            }
            DeviceType.ECLERK_M_MA, DeviceType.ECLERK_M_2MV -> intArrayOf(identityRaw(physical[0]))
            else -> IntArray(physical.size) { scaled100Raw(physical[it]) }
        }
    }

    /**
     * Rounds and clamps, so -3.2 becomes 0 and 70000 becomes 65535.
     */
    private fun identityRaw(v: Double): Int = v.roundToInt().coerceIn(0, 0xFFFF)

    private fun scaled100Raw(v: Double): Int {
        // Hundredths, clamped: 23.456 becomes 2346 and any negative value becomes 0.
        return (v * 100.0).roundToInt().coerceIn(0, 0xFFFF)
    }

    private fun encodeRht(sensor: DeviceFlags.SensorType, t: Double, h: Double): IntArray {
        if (sensor == DeviceFlags.SensorType.SHT21_SI7021_HTU21) {
            // Inverts T = raw × 175.72 / 65536 − 46.85; 25 °C gives about 26797.
            val tRaw = ((t + 46.85) / 175.72 * 65536.0).roundToInt().coerceIn(0, 0xFFFF)
            // Inverts RH = raw × 125 / 65536 − 6; 50 % gives 0.448 × 65536 ≈ 29360.
            val hRaw = ((h + 6.0) / 125.0 * 65536.0).roundToInt().coerceIn(0, 0xFFFF)
            return intArrayOf(tRaw, hRaw)
        }
        // Steps of 0.01 °C offset by 40.1, so 25 °C gives 6510.
        val tRaw = ((t + 40.1) / 0.01).roundToInt().coerceIn(0, 0xFFFF)
        // The humidity decode depends on the temperature code, so tRaw has to exist before the
        // search, which covers only 0..4095.
        val hRaw = invertScalar({ hr -> DeviceAdjustRHT.convertRHT(tRaw, hr, sensor)[1] }, h, 0, SHT1X_RH_RAW_MAX)
        return intArrayOf(tRaw, hRaw)
    }

    private fun encodeWs(sensor: DeviceFlags.SensorType, physical: DoubleArray): IntArray {
        // Индексы 0–1 — RHT, 2 — температура BMP, 3 — давление BMP
        val rht = encodeRht(sensor, physical[0], physical[1])
        val tBmp = (physical[2] * 100.0).roundToInt().coerceIn(0, 0xFFFF)
        // Pressure is converted with HPA_TO_MMHG and scaled by 50, then clamped like the other
        // channels.
        val pBmp = (physical[3] * HPA_TO_MMHG * 50.0).roundToInt().coerceIn(0, 0xFFFF)
        return intArrayOf(rht[0], rht[1], tBmp, pBmp)
    }

    private fun encodeThermometerM12(t: Double): Int {
        // Steps of 1/16 °C, kept as 12-bit two's complement; -1 °C gives -16, and masking turns it
        // into 0xFF0.
        val signed = (t / 0.0625).roundToInt().coerceIn(-2048, 2047)
        return signed and 0x0FFF
    }

    private fun encode2pt(adj: DeviceAdjustPT, physical: DoubleArray): IntArray {
        // decode takes both codes, so the other channel is held at 14500 while each channel is
        // searched on its own.
        val m0 = invertScalar({ adc -> adj.decode(intArrayOf(adc, 14500))[0] }, physical[0])
        val m1 = invertScalar({ adc -> adj.decode(intArrayOf(14500, adc))[1] }, physical[1])
        return intArrayOf(m0, m1)
    }

    private fun encodeK(adj: DeviceAdjustK, physical: DoubleArray): IntArray {
        // Channel 1 is solved first with channel 0 at 0; channel 0 is then searched with that m1,
        // using the search that does not assume monotonic decoding.
        val m1 = invertScalar({ adc -> adj.decode(intArrayOf(0, adc))[1] }, physical[1])
        val m0 = invertNonMonotonic({ adc -> adj.decode(intArrayOf(adc, m1))[0] }, physical[0])
        return intArrayOf(m0, m1)
    }

    private fun encodeP(adj: DeviceAdjustP, physical: DoubleArray): IntArray {
        // The temperature code is computed directly and then fixed while the pressure code is
        // searched against it.
        val m0 = encodeDs18b20RawTemperature(physical[0])
        val m1 = invertScalar({ bmp -> adj.decode(intArrayOf(m0, bmp))[1] }, physical[1])
        return intArrayOf(m0, m1)
    }

    private fun encodeDs18b20RawTemperature(tempC: Double): Int {
        // NaN, infinities and exactly zero all encode as 0.
        if (!tempC.isFinite()) return 0
        if (tempC == 0.0) return 0
        if (tempC < 0.0) {
            // Negative temperatures are found by searching convertT2 across all codes; code 32768
            // is given an infinite value instead of being decoded.
            return invertScalar({ raw ->
                if (raw == 32768) Double.POSITIVE_INFINITY
                else DeviceAdjustP.convertT2(raw)
            }, tempC)
        }
        // Whole degrees go into bits 8 and up and sixteenths into bits 4–7, so 25.5 gives (25 shl
        // 8) or (8 shl 4) = 0x1980.
        val intPart = floor(tempC).toInt().coerceIn(0, 127)
        var frac = ((tempC - intPart) / 0.0625).roundToInt()
        var ip = intPart
        // A fraction that rounds to 16 carries into the whole part: 25.97 gives 26 and 0. An input
        // of 200 saturates at 127.0.
        if (frac >= 16) {
            ip = (ip + 1).coerceAtMost(127)
            frac = 0
        }
        if (frac < 0) frac = 0
        return ((ip shl 8) or (frac shl 4)) and 0xFFFF
    }

    /**
     * Обращает монотонную (возрастающую или убывающую) функцию [decode] на `[lo, hi]` бинарным поиском
     * с уточнением в окрестности ±2. Если значения на концах диапазона или цель не конечны —
     * грубый перебор с шагом 256.
     */
    private fun invertScalar(decode: (Int) -> Double, target: Double, lo: Int = 0, hi: Int = 0xFFFF): Int {
        val dLo = decode(lo)
        val dHi = decode(hi)
        // With a non-finite end value or target, the coarse scan is used because the search
        // direction cannot be trusted.
        if (!dLo.isFinite() || !dHi.isFinite() || !target.isFinite()) {
            return coarseMinError(decode, target, lo, hi)
        }
        // The direction comes only from comparing the two end values; anything between them is
        // assumed monotonic.
        val increasing = dLo <= dHi
        if (increasing) {
            var l = lo
            var r = hi
            while (l < r) {
                // The midpoint rounds up so that setting l = m always moves forward when r = l +
                // 1; the loop ends at the largest code whose value is ≤ target.
                val m = (l + r + 1) ushr 1
                if (decode(m) <= target) l = m else r = m - 1
            }
            // That largest code may still be one step short of the closest one, so its neighbours
            // are checked too.
            return bestAround(lo, hi, decode, target, l)
        } else {
            var l = lo
            var r = hi
            while (l < r) {
                val m = (l + r + 1) ushr 1
                // When decreasing, the loop ends at the largest code whose value is still ≥
                // target.
                if (decode(m) >= target) l = m else r = m - 1
            }
            return bestAround(lo, hi, decode, target, l)
        }
    }

    /**
     * Returns lo if no sampled code decodes to a finite value; on ties the earlier code wins.
     */
    private fun coarseMinError(decode: (Int) -> Double, target: Double, lo: Int, hi: Int): Int {
        var best = lo
        var bestE = Double.POSITIVE_INFINITY
        var x = lo
        while (x <= hi) {
            val t = decode(x)
            if (t.isFinite()) {
                val e = abs(t - target)
                if (e < bestE) {
                    bestE = e
                    best = x
                }
            }
            if (x == hi) break
            // Over 0..0xFFFF it visits 0, 256, …, 65280 and then 65535, so hi is always checked.
            x = (x + 256).coerceAtMost(hi)
        }
        return best
    }

    // Грубый перебор по всему диапазону, затем полный перебор в окрестности ±1024 от лучшей точки
    private fun invertNonMonotonic(decode: (Int) -> Double, target: Double): Int {
        // The coarse seed limits the exhaustive pass to at most 2049 codes around it.
        val seed = coarseMinError(decode, target, 0, 0xFFFF)
        var best = seed
        var bestE = abs(decode(seed) - target)
        val left = (seed - 1024).coerceAtLeast(0)
        val right = (seed + 1024).coerceAtMost(0xFFFF)
        for (x in left..right) {
            val t = decode(x)
            if (t.isFinite()) {
                val e = abs(t - target)
                if (e < bestE) {
                    bestE = e
                    best = x
                }
            }
        }
        return best
    }

    private fun errAt(decode: (Int) -> Double, target: Double, x: Int): Double =
        abs(decode(x) - target)

    private fun bestAround(lo: Int, hi: Int, decode: (Int) -> Double, target: Double, l: Int): Int {
        // The starting point changes only on a strictly smaller error, so ties keep l or the first
        // lower neighbour.
        var best = l.coerceIn(lo, hi)
        var bestE = errAt(decode, target, best)
        for (dx in -2..2) {
            val x = (l + dx)
            if (x in lo..hi) {
                val e = errAt(decode, target, x)
                if (e < bestE) {
                    bestE = e
                    best = x
                }
            }
        }
        return best
    }
}
