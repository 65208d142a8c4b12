/*
 * Wraps the time-from callback as a (String) -> Unit, so each typed string is passed to
 * onTimeFromCustom along with the preset-mode override state.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState

// ── Custom time text handlers ──────────────────────────────────────────────────
internal class TimeFromCustomHandler(
    private val onTimeFrom: (String) -> Unit,
    private val presetModeOverrideState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(s: String) {
        onTimeFromCustom(onTimeFrom, presetModeOverrideState, s)
    }
}
