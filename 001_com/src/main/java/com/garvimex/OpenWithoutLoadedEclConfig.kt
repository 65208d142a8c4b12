package com.garvimex

/**
 * Screens that open without a device (connected or loaded from .ecl): reference
 * screens and settings. On the others, while there is no device, [WelcomeScreen] is shown.
 */
internal fun openWithoutLoadedEclConfig(screen: Screen): Boolean = when (screen) {
    Screen.OurDevices, Screen.Instruction, Screen.Audit, Screen.Settings -> true
    else -> false
}
