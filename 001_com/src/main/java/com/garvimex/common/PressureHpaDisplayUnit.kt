package com.garvimex.common

/**
 * Atmospheric pressure display units (channels in hPa).
 * Stored by name in the settings, so renaming a constant resets the choice.
 */
enum class PressureHpaDisplayUnit {
    HPA,
    KPA,
    MMHG,
}
