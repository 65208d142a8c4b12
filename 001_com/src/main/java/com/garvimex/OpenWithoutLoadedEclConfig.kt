package com.garvimex

/**
 * Экраны, которые открываются и без прибора (подключённого или загруженного из .ecl): справочные
 * экраны и настройки. На остальных, пока прибора нет, показывается [WelcomeScreen].
 */
internal fun openWithoutLoadedEclConfig(screen: Screen): Boolean = when (screen) {
    Screen.OurDevices, Screen.Instruction, Screen.Audit, Screen.Settings -> true
    else -> false
}
