package com.garvimex.reports

/**
 * Raw channel indices the dew point and absolute humidity are computed from.
 * pressureRawIdx is the pressure channel in hPa; null means standard atmospheric pressure is used.
 */
data class DerivedHygroConfig(
    val tempRawIdx: Int,
    val rhRawIdx: Int,
    val pressureRawIdx: Int? = null,
)
