/*
 * Computes per-channel statistics from rows of readings: minimum, maximum, mean, population
 * standard deviation, mean kinetic temperature for temperature channels, and counts and durations
 * of threshold violations. compute pairs each channel with the value at the same index in every
 * row and with the threshold at that index, then hands the values to computeChannel. Device fields
 * fall back to a dash when no device is given.
 */
package com.garvimex.reports

import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import kotlin.math.absoluteValue
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Расчёт статистики по данным датчика.
 *
 * Используемые методики:
 * - MKT  — Mean Kinetic Temperature, энергия активации Ea = 83 144 Дж/моль
 */
object StatisticsCalculator {

    // Энергия активации для MKT, Дж/моль
    private const val Ea = 83144.0
    private const val R = 8.314 // Дж/(мольК), универсальная газовая постоянная

    fun compute(
        rows: List<DataRow>,
        channels: List<DeviceChannel>,
        periodSec: Int,
        hazardThresholds: List<HazardThreshold> = emptyList(),
        hasHazard: Boolean = false,
        device: Device? = null
    ): ReportStatistics {
        val chStats = channels.mapIndexed { idx, ch ->
            computeChannel(ch, rows.mapNotNull { it.vals.getOrNull(idx) },
                periodSec, hazardThresholds.getOrNull(idx), isTemp =  ch.chType == DeviceChannel.Type.TEMPERATURE)
        }
        // Извлекаем серийный номер и имя прибора из переданного объекта Device
        return ReportStatistics(
            channelStats = chStats,
            totalRecords = rows.size,
            periodSec = periodSec,
            deviceTypeTitle = device?.typeTitle ?: "—",
            deviceId = device?.serialNumber?.toString() ?: "—",
            deviceName = device?.name ?: "—",
            hasHazard = hasHazard
        )
    }

    private fun computeChannel(
        ch: DeviceChannel,
        vals: List<Double>,
        periodSec: Int,
        thr: HazardThreshold?,
        isTemp: Boolean
    ): ChannelStats {
        // Drops NaN and infinite readings, so they do not reach the sums below.
        val validVals = vals.filter { it.isFinite() && it.absoluteValue <= Double.MAX_VALUE }
        if (validVals.isEmpty())
            // A channel with no usable readings gets all-zero figures and a null MKT.
            return ChannelStats(ch, 0, 0.0, 0.0, 0.0, 0.0, null, 0, 0, 0L, 0L, periodSec)

        val lo = thr?.lo
        val hi = thr?.hi

        var mn = Double.MAX_VALUE; var mx = -Double.MAX_VALUE
        var sum = 0.0; var sumSq = 0.0; var sumMkt = 0.0
        var vlLo = 0; var vlHi = 0
        val n = validVals.size

        for (v in validVals) {
            if (v < mn) mn = v
            if (v > mx) mx = v
            sum += v; sumSq += v * v

            // Arrhenius term exp(-Ea/(R·T)) with T in kelvin. For example, 25 °C gives T = 298.15.
            if (isTemp) sumMkt += kotlin.math.exp(-Ea / (R * (v + 273.15)))

            if (lo != null && v < lo) vlLo++
            if (hi != null && v > hi) vlHi++
        }

        val avg = sum / n
        // Population variance as E[x²] − E[x]². Rounding can push it slightly below zero, so it is
        // clamped before the square root.
        val stdVar = sumSq / n - avg * avg
        val std = sqrt(stdVar.coerceAtLeast(0.0))

        // The guard skips ln(0) when every term underflows to zero. If all readings are 25, the
        // mean term is exp(-Ea/(R·298.15)), and the formula returns 298.15 − 273.15 = 25.
        val mkt: Double? = if (isTemp && sumMkt > 0.0) {
            runCatching {
                -Ea / (R * ln(sumMkt / n)) - 273.15
            }.getOrNull()
        } else null

        return ChannelStats(
            channel  = ch,
            count    = n,
            min      = mn,
            max      = mx,
            mean     = avg,
            stdDev   = std,
            mkt      = mkt,
            violationsLo = vlLo,
            violationsHi = vlHi,
            vlDurationLo = vlLo.toLong() * periodSec,
            vlDurationHi = vlHi.toLong() * periodSec,
            periodSec    = periodSec
        )
    }
}
