/*
 * Two UI modes; UiModePrefs stores them by name, so renaming one orphans saved settings.
 */
package com.garvimex.common

enum class UiMode {
    SIMPLE,
    PRO,
}
