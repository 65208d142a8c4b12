/*
 * Wraps the time-from callback and preset override in a function object that forwards each value
 * to onTimeFromCustom.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState

private class OnTimeFromCustomFunction(
    private val onTimeFrom: (String) -> Unit,
    private val presetModeOverride: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(value: String) {
        onTimeFromCustom(onTimeFrom, presetModeOverride, value)
    }
}
