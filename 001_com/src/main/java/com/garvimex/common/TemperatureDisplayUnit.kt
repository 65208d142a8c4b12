package com.garvimex.common

/**
 * Temperature display units; device data are always in °C.
 * Stored by name in the settings, so renaming a constant resets the choice.
 */
enum class TemperatureDisplayUnit {
    CELSIUS,
    FAHRENHEIT,
}
