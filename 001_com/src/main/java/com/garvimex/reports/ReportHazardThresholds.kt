package com.garvimex.reports

import com.garvimex.device.DeviceType
import com.garvimex.device.rawChannelValueFromDisplay

/**
 * Нарушает ли значение порог: строго ниже lo или строго выше hi. Без порога, без границ и для
 * NaN — false.
 */
fun violatesHazard(thr: HazardThreshold?, value: Double): Boolean {
    if (thr == null || value.isNaN()) return false
    val lo = thr.lo
    val hi = thr.hi
    return (lo != null && value < lo) || (hi != null && value > hi)
}

/**
 * Пороги фильтра в единицах отображения, без пересчёта: для графиков, где значения уже
 * переведены в единицы отображения. Выключенный фильтр или его отсутствие — порогов нет.
 */
fun toDisplayHazardThreshold(filter: ChannelFilter?): HazardThreshold {
    if (filter == null || !filter.enabled) return HazardThreshold()
    return HazardThreshold(lo = filter.minValue, hi = filter.maxValue)
}

/**
 * Пороги фильтра, переведённые из единиц отображения в сырые единицы канала rawIdx (°C, гПа,
 * кгс/см²), в которых хранятся данные. Нечисловая граница считается незаданной.
 */
fun toRawHazardThreshold(filter: ChannelFilter?, deviceType: DeviceType, rawIdx: Int): HazardThreshold {
    val display = toDisplayHazardThreshold(filter)
    return HazardThreshold(
        lo = display.lo?.let { rawChannelValueFromDisplay(it, deviceType, rawIdx) },
        hi = display.hi?.let { rawChannelValueFromDisplay(it, deviceType, rawIdx) },
    )
}
