package com.garvimex.reports

import com.garvimex.device.DeviceType
import com.garvimex.device.rawChannelValueFromDisplay

/**
 * Whether a value breaks the threshold: strictly below lo or above hi. No threshold, no bounds or
 * NaN: false.
 */
fun violatesHazard(thr: HazardThreshold?, value: Double): Boolean {
    if (thr == null || value.isNaN()) return false
    val lo = thr.lo
    val hi = thr.hi
    return (lo != null && value < lo) || (hi != null && value > hi)
}

/**
 * Filter thresholds in display units, not converted: for charts whose values are already
 * in display units. A disabled or missing filter means no thresholds.
 */
fun toDisplayHazardThreshold(filter: ChannelFilter?): HazardThreshold {
    if (filter == null || !filter.enabled) return HazardThreshold()
    return HazardThreshold(lo = filter.minValue, hi = filter.maxValue)
}

/**
 * Filter thresholds converted from display units to the raw units of channel rawIdx (°C, hPa,
 * kgf/cm²) in which data are stored. A non-numeric bound counts as unset.
 */
fun toRawHazardThreshold(filter: ChannelFilter?, deviceType: DeviceType, rawIdx: Int): HazardThreshold {
    val display = toDisplayHazardThreshold(filter)
    return HazardThreshold(
        lo = display.lo?.let { rawChannelValueFromDisplay(it, deviceType, rawIdx) },
        hi = display.hi?.let { rawChannelValueFromDisplay(it, deviceType, rawIdx) },
    )
}
