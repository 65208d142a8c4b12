package com.garvimex.common

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reads and saves the font scale in Settings and exposes an in-memory version counter for
 * observers to collect.
 */
object UiFontScalePrefs {
    private const val KEY = "ui.fontScale"

    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version.asStateFlow()

    fun scale(): UiFontScale =
        UiFontScale.fromStorage(Settings().getString(KEY, UiFontScale.MEDIUM.name))

    fun multiplier(): Float = scale().multiplier

    fun setScale(scale: UiFontScale) {
        Settings().putString(KEY, scale.name)
        // The version rises on every save, even when the same scale is saved again, and it
        // restarts at 0 each process.
        _version.value += 1L
    }
}
