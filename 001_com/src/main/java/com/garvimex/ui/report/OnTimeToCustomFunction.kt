/*
 * Wraps the time-to callback and preset override in a function object that forwards each value to
 * onTimeToCustom.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState

private class OnTimeToCustomFunction(
    private val onTimeTo: (String) -> Unit,
    private val presetModeOverride: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(value: String) {
        onTimeToCustom(onTimeTo, presetModeOverride, value)
    }
}
