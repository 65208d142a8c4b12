/*
 * Builds the report period preset dropdown and the handlers that turn a preset choice or a picked
 * date and time into new from/to bounds. Each menu item's click handler is remembered and calls
 * one preset routine, passing it the from/to callbacks, the available bounds and the shared
 * presetModeOverride and presetExpanded states. The picker handlers combine a date and a time into
 * one wire string with reportWireFromDateAndTime and apply it through the custom-bound path before
 * clearing their picker state. presetModeOverride is the mode state shared by all of these paths.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garvimex.TrKey
import com.garvimex.reports.reportWireFromDateAndTime
import com.garvimex.theme.DS
import com.garvimex.t
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

/**
 * Emits five items in a fixed order: whole, last 1 hour, 3 hours, 6 hours and custom. Every
 * handler receives presetExpanded, so each can change whether the menu stays open.
 */
@Composable
private fun ColumnScope.presetMenuItems(
    presetModeOverride: MutableState<String>,
    onTimeFrom: (String) -> Unit,
    availableTimeFrom: String,
    onTimeTo: (String) -> Unit,
    availableTimeTo: String,
    availableTo: Instant?,
    availableFrom: Instant?,
    isDark: Boolean,
    presetExpanded: MutableState<Boolean>,
) {
    // Cached across recompositions and rebuilt only when one of the listed keys changes, so the
    // item keeps a stable onClick instance between frames.
    val onWholeClick = remember(
        presetModeOverride,
        onTimeFrom,
        availableTimeFrom,
        onTimeTo,
        availableTimeTo
    ) {
        { presetWhole(onTimeFrom, availableTimeFrom, onTimeTo, availableTimeTo, presetModeOverride, presetExpanded) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_WHOLE), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onWholeClick,
    )
    // The hour presets take the nullable availableTo and availableFrom instants and pass them on
    // unchanged, so any null handling happens inside the preset routine.
    val onHour1Click = remember(
        presetModeOverride,
        availableTo,
        availableFrom,
        onTimeFrom,
        onTimeTo
    ) {
        { presetLastHour(onTimeFrom, availableTo, availableFrom, onTimeTo, presetModeOverride, presetExpanded) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_1H), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onHour1Click,
    )
    val onHour3Click = remember(
        presetModeOverride,
        availableTo,
        availableFrom,
        onTimeFrom,
        onTimeTo
    ) {
        { presetLast3Hours(onTimeFrom, availableTo, availableFrom, onTimeTo, presetModeOverride, presetExpanded) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_3H), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onHour3Click,
    )
    val onHour6Click = remember(
        presetModeOverride,
        availableTo,
        availableFrom,
        onTimeFrom,
        onTimeTo
    ) {
        { presetLast6Hours(onTimeFrom, availableTo, availableFrom, onTimeTo, presetModeOverride, presetExpanded) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_6H), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onHour6Click,
    )
    // Custom sets no bounds; it only records the mode string "custom" and sets expanded to false,
    // so the current from/to values stay as they are.
    val onCustomClick = remember(presetModeOverride) {
        { setPresetMode(presetModeOverride, "custom"); setPresetExpanded(presetExpanded, false) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_CUSTOM), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onCustomClick,
    )
}

/**
 * The picked date d and time t become a single wire string that is applied as the from bound
 * first. Only then are the time dialog flag and the pending date cleared.
 */
private fun onFromTimePicked(
    d: LocalDate,
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String>,
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    onTimeFromCustom(onTimeFrom, presetModeOverride, reportWireFromDateAndTime(d, t))
    dismissFromTimePick(showPickFromTime, pendingPickFromDate)
}

/**
 * Mirrors onFromTimePicked for the to bound, using the to callbacks and the to picker state.
 */
private fun onToTimePicked(
    d: LocalDate,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String>,
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    onTimeToCustom(onTimeTo, presetModeOverride, reportWireFromDateAndTime(d, t))
    dismissToTimePick(showPickToTime, pendingPickToDate)
}

/**
 * Resets the from bound to the earliest available time by going through the same onTimeFromCustom
 * path as a manual pick.
 */
private fun applyAvailableFrom(availableTimeFrom: String, onTimeFrom: (String) -> Unit, presetModeOverride: MutableState<String>) {
    onTimeFromCustom(onTimeFrom, presetModeOverride, availableTimeFrom)
}

/**
 * Resets the to bound to the latest available time through onTimeToCustom.
 */
private fun applyAvailableTo(availableTimeTo: String, onTimeTo: (String) -> Unit, presetModeOverride: MutableState<String>) {
    onTimeToCustom(onTimeTo, presetModeOverride, availableTimeTo)
}

// Start of the last windowSec seconds before availableTo, but not earlier than availableFrom.
private fun clampedStart(availableFrom: Instant?, availableTo: Instant?, windowSec: Long): Instant? =
    if (availableFrom == null || availableTo == null) null
    else Instant.ofEpochSecond(maxOf(availableFrom.epochSecond, availableTo.epochSecond - windowSec))

private fun presetMode(presetModeOverride: MutableState<String>): String? =
    presetModeOverride.value

/**
 * Writing to this MutableState makes every composable that reads presetModeOverride recompose with
 * the new mode.
 */
private fun setPresetMode(presetModeOverride: MutableState<String>, mode: String) {
    presetModeOverride.value = mode
}
