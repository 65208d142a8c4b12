/*
 * Converts alarm thresholds and timeouts between editor values and raw DeviceConfig codes,
 * choosing the code scheme by DeviceType. Each path checks its type-specific disabled code before
 * decoding, so disabled thresholds become empty strings or null bounds. rawChannelThreshold maps a
 * raw channel index to a HazardThreshold. toChannelFilters builds formatted display text from it,
 * while toUiHazardThresholds returns the bounds unconverted.
 */
package com.garvimex.device

import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.HazardThreshold
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Кодек порогов тревоги.
 *
 * Перевод между единицами UI и сырыми кодами устройства.
 *
 * Сырые коды:
 * - главный порог ECLERK_M_RHT: `T*66.7 + 2666.7`, выключен = 32768;
 * - главный порог ECLERK_M_2PT и ECLERK_M_P: `T*40 + 10926`, выключен = 0;
 * - главный порог прочих типов: 12-битный код с шагом 0.0625 °C, выключен = 7024;
 * - % RH (`hazardLvlLo2/Hi2`, ECLERK_M_RHT): `RH*100`, выключен = 32768;
 * - время: `ceil(секунды / период)`; период — младшие 16 бит.
 */
object DeviceHazardCodec {
    /** Нижний путь тревоги включён. */
    fun hazardLowerEnabled(cfg: DeviceConfig, type: DeviceType): Boolean = when (type) {
        // For ECLERK_M_RHT the path counts as enabled when either the main code or the RH code is
        // set, so one active bound is enough.
        DeviceType.ECLERK_M_RHT -> cfg.hazardLvlLo != 32768 || cfg.hazardLvlLo2 != 32768
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> cfg.hazardLvlLo != 0
        else -> cfg.hazardLvlLo != 7024
    }

    /** Верхний путь тревоги включён. */
    fun hazardUpperEnabled(cfg: DeviceConfig, type: DeviceType): Boolean = when (type) {
        DeviceType.ECLERK_M_RHT -> cfg.hazardLvlHi != 32768 || cfg.hazardLvlHi2 != 32768
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> cfg.hazardLvlHi != 0
        else -> cfg.hazardLvlHi != 7024
    }

    /** Главный порог (`hazardLvlLo/Hi`) в строку для формы редактора. */
    fun hazardMainDisplayValue(cfg: DeviceConfig, type: DeviceType, lower: Boolean): String {
        val code = if (lower) cfg.hazardLvlLo else cfg.hazardLvlHi
        return if (isMainHazardDisabledCode(code, type)) "" else formatHazardValue(decodeHazardMainValue(type, code))
    }

    /** RH-порог (`hazardLvlLo2/Hi2`, только RHT) в строку для формы редактора. */
    fun hazardRhDisplayValue(cfg: DeviceConfig, lower: Boolean): String {
        val code = if (lower) cfg.hazardLvlLo2 else cfg.hazardLvlHi2
        // RH codes are hundredths of a percent, so 4550 is shown as "45.5".
        return if (code == 32768) "" else formatHazardValue(code * 0.01)
    }

    /**
     * Multiplies ticks by the period in seconds and prints negative ticks as "0". For example, 3
     * ticks at period 10 give "30".
     */
    fun hazardTicksToSecondsText(ticks: Int, period: Int): String =
        (ticks.coerceAtLeast(0) * hazardPeriodSeconds(period)).toString()

    /** Главный порог тревоги из UI-единиц в сырой код. */
    fun encodeHazardMainValue(type: DeviceType, value: Double): Int = when (type) {
        DeviceType.ECLERK_M_RHT -> (value * 66.7 + 2666.7).roundToInt().coerceIn(0, 0xFFFF)
        // Raw в 1/40 °C с базой 10926 (0 °C).
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> (value * 40.0 + 10926.0).roundToInt().coerceIn(0, 0xFFFF)
        else -> encodeHazardT(value)
    }

    /** Обратно: главный сырой код в UI-единицы. */
    fun decodeHazardMainValue(type: DeviceType, code: Int): Double = when (type) {
        DeviceType.ECLERK_M_RHT -> (code - 2667) * 0.015
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> (code - 10926) * 0.025
        else -> decodeHazardT(code)
    }

    /** RH-порог тревоги из UI-единиц (%RH, 0..100) в `Lo2/Hi2`. */
    fun encodeHazardRhValue(value: Double): Int =
        (value.coerceIn(0.0, 100.0) * 100.0).roundToInt().coerceIn(0, 0xFFFF)

    /** Таймаут тревоги из секунд в тики, зависящие от периода опроса. */
    fun secondsToHazardTicks(seconds: Int, period: Int): Int {
        val p = hazardPeriodSeconds(period)
        // Rounds up so the timeout is never shorter than requested: 25 s at period 10 gives 3
        // ticks. The result is clamped to 0..64800.
        return ceil(seconds.toDouble() / p).roundToInt().coerceIn(0, 64800)
    }

    /**
     * Keeps the low 16 bits and forces at least 1, so a zero period cannot divide by zero in
     * secondsToHazardTicks.
     */
    private fun hazardPeriodSeconds(period: Int): Int =
        ((period and 0xFFFF).coerceAtLeast(1))

    private fun encodeHazardT(value: Double): Int {
        // The magnitude is counted in 0.0625 °C steps and capped at 0x800 for negatives and 0x7FF
        // for positives, so it fits 12-bit two's complement.
        val magnitude = (abs(value) / 0.0625).roundToInt().coerceIn(0, if (value < 0.0) 0x0800 else 0x07FF)
        // Negatives are stored as the 12-bit two's complement plus the 0x1000 flag: -1.0 gives 16
        // steps and code 0x1FF0, while 25.0 gives 400 (0x190).
        return if (value < 0.0) (0x1000 or ((magnitude.inv() + 1) and 0x0FFF)) else magnitude
    }

    private fun decodeHazardT(code: Int): Double {
        // The 0x1000 flag is dropped, so 0x1FF0 reads as 0xFF0. Bit 0x800 marks it negative, and
        // undoing two's complement gives 16 steps, which is -1.0.
        val raw = code and 0x0FFF
        val negative = raw and 0x0800 != 0
        val magnitude = if (negative) ((raw - 1).inv() and 0x0FFF) else raw
        val value = magnitude * 0.0625
        return if (negative) -value else value
    }

    fun formatHazardValue(value: Double): String {
        val rounded = value.roundToInt()
        // Near-whole values print without decimals ("25"), others with one decimal. String.format
        // uses the default locale, so it may emit a comma, which parseHazardDoubleOrNull accepts
        // back.
        return if (abs(value - rounded) < 0.0005) rounded.toString() else String.format("%.1f", value)
    }

    private fun isMainLowerDisabled(cfg: DeviceConfig, type: DeviceType): Boolean =
        isMainHazardDisabledCode(cfg.hazardLvlLo, type)

    private fun isMainUpperDisabled(cfg: DeviceConfig, type: DeviceType): Boolean =
        isMainHazardDisabledCode(cfg.hazardLvlHi, type)

    private fun isMainHazardDisabledCode(code: Int, type: DeviceType): Boolean = when (type) {
        DeviceType.ECLERK_M_RHT -> code == 32768
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> code == 0
        else -> code == 7024
    }

    private fun channelUsesRhHazardCodes(deviceType: DeviceType, rawIdx: Int): Boolean =
        deviceType == DeviceType.ECLERK_M_RHT && rawIdx == 1

    /**
     * Lists, per device type, the raw channel indexes that the main hazardLvlLo/Hi codes apply to;
     * any other index gets an empty threshold.
     */
    private fun channelUsesMainHazardCodes(deviceType: DeviceType, rawIdx: Int): Boolean = when (deviceType) {
        DeviceType.ECLERK_M_RHT -> rawIdx == 0
        DeviceType.ECLERK_M_2PT -> rawIdx == 0 || rawIdx == 1
        DeviceType.ECLERK_M_K -> rawIdx == 0 || rawIdx == 1
        DeviceType.ECLERK_M_T -> rawIdx == 0
        DeviceType.ECLERK_M_WS -> rawIdx == 0 || rawIdx == 3
        DeviceType.ECLERK_M_P -> rawIdx == 1
        else -> rawIdx == 0
    }

    private fun rawChannelThreshold(cfg: DeviceConfig, deviceType: DeviceType, rawIndex: Int): HazardThreshold {
        // Without hazard support every channel gets a threshold with no bounds.
        if (!cfg.hasHazard) return HazardThreshold()
        if (channelUsesRhHazardCodes(deviceType, rawIndex)) {
            // Each RH bound is decoded on its own, so a channel may have only a lower or only an
            // upper limit.
            val lo = cfg.hazardLvlLo2.takeIf { it != 32768 }?.let { it * 0.01 }
            val hi = cfg.hazardLvlHi2.takeIf { it != 32768 }?.let { it * 0.01 }
            return HazardThreshold(lo, hi)
        }
        if (!channelUsesMainHazardCodes(deviceType, rawIndex)) return HazardThreshold()
        val lo = if (!isMainLowerDisabled(cfg, deviceType)) {
            decodeHazardMainValue(deviceType, cfg.hazardLvlLo)
        } else {
            null
        }
        val hi = if (!isMainUpperDisabled(cfg, deviceType)) {
            decodeHazardMainValue(deviceType, cfg.hazardLvlHi)
        } else {
            null
        }
        return HazardThreshold(lo, hi)
    }

    /** Пороги тревоги из конфига прибора в фильтры каналов. */
    fun toChannelFilters(
        cfg: DeviceConfig,
        deviceType: DeviceType,
        uiEntries: List<Pair<Int, com.garvimex.device.DeviceChannel>>,
    ): List<com.garvimex.reports.ChannelFilter> = uiEntries.map { (rawIdx, _) ->
        val threshold = rawChannelThreshold(cfg, deviceType, rawIdx)
        // Bounds are in raw channel units, so each one goes through this channel's toDisplay
        // before formatting. A missing bound becomes an empty string, and the filter is enabled
        // when at least one bound exists.
        val transform = displayChannelTransform(deviceType, rawIdx)
        com.garvimex.reports.ChannelFilter(
            enabled = threshold.lo != null || threshold.hi != null,
            maxStr = threshold.hi?.let { formatHazardValue(transform.toDisplay(it)) }.orEmpty(),
            minStr = threshold.lo?.let { formatHazardValue(transform.toDisplay(it)) }.orEmpty(),
        )
    }

    /** Пороги тревоги из конфига прибора в единицах UI-каналов. */
    fun toUiHazardThresholds(cfg: DeviceConfig, deviceType: DeviceType): List<HazardThreshold> =
        deviceType.uiChannelEntries().map { (rawIdx, _) ->
            rawChannelThreshold(cfg, deviceType, rawIdx)
        }
}
