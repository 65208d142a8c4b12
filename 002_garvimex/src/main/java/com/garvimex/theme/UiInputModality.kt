package com.garvimex.theme

/**
 * Режим последнего типа ввода для UI.
 */
enum class UiInputModality {
    /**
     * Adding a value breaks every exhaustive when expression over this enum.
     */
    Mouse,
    Keyboard,
}
