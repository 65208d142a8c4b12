package com.garvimex.common

/**
 * Pressure display units for channels in kgf/cm².
 * Stored by name in the settings, so renaming a constant resets the choice.
 */
enum class PressureKgfDisplayUnit {
    KGF_PER_CM2,
    MPA,
    BAR,
    PSI,
}
