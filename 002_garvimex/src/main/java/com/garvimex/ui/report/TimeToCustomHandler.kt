/*
 * Works like the time-from handler: each typed string goes to onTimeToCustom, together with
 * onTimeTo and the override state.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState

internal class TimeToCustomHandler(
    private val onTimeTo: (String) -> Unit,
    private val presetModeOverrideState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(s: String) {
        onTimeToCustom(onTimeTo, presetModeOverrideState, s)
    }
}
