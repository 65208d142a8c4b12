package com.garvimex.reports

import com.garvimex.device.DeviceChannel

/**
 * Статистика одного канала. Нарушения считаются по точкам; их длительность — число точек,
 * умноженное на период записи.
 */
data class ChannelStats(
    val channel: DeviceChannel,
    val count: Int,
    val min: Double,
    val max: Double,
    val mean: Double,
    val stdDev: Double,
    /** MKT, °C; null — канал не температурный или значение не посчиталось. */
    val mkt: Double?,
    val violationsLo: Int,
    val violationsHi: Int,
    val vlDurationLo: Long,
    val vlDurationHi: Long,
    val periodSec: Int,
) {
    val hasViolations: Boolean get() = violationsLo > 0 || violationsHi > 0

    /** Суммарное время вне порогов, с. */
    val totalViolationsSec: Long get() = vlDurationLo + vlDurationHi

    /** Доля времени вне порогов от всего интервала канала, %; 0 — точек нет. */
    val violationPercent: Double
        get() {
            val totalSec = count.toLong() * periodSec
            return if (totalSec > 0) totalViolationsSec * 100.0 / totalSec else 0.0
        }

    /**
     * Длительность в виде Ч:ММ:СС, например 3725 даёт "1:02:05". Часы не переходят в сутки.
     */
    fun formatDuration(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        return String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
    }
}
