/*
 * Builds the export interval preset menu and turns preset choices and picked times into new text
 * for the caller's from/to fields. A menu click goes to onPresetSelected, which closes the menu,
 * rewrites the fields for the preset and then records the preset. CUSTOM only records the preset
 * and leaves both fields as they are. Picked times join a date and a time into a wire string and
 * store it through the custom setters. The fields, the expanded flag and the preset are all
 * MutableState values owned by the caller and written here.
 */
package com.garvimex.online.ui.export

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.reportWireFromDateAndTime
import com.garvimex.theme.DS
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

// The helpers here build the interval preset menu and apply preset time ranges to the from/to fields.

private fun onPresetSelected(
    presetExpanded: MutableState<Boolean>,
    wireDefaultFrom: String,
    wireDefaultTo: String,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    intervalPreset: MutableState<OnlineExportIntervalPreset>,
    availableTo: Instant?,
    availableFrom: Instant?,
    p: OnlineExportIntervalPreset,
) {
    // The menu closes first, so it also closes for CUSTOM and when applyLastHours returns early.
    presetExpanded.setPresetExpanded(false)
    when (p) {
        OnlineExportIntervalPreset.WHOLE_BUFFER -> {
            applyWholeBuffer(
                wireDefaultFrom,
                wireDefaultTo,
                timeFrom,
                timeTo,
            )
            setIntervalPreset(intervalPreset, p)
        }

        OnlineExportIntervalPreset.LAST_1H -> {
            // If either buffer bound is null, the fields keep their old text, but LAST_1H is still
            // recorded on the next line.
            applyLastHours(availableTo, availableFrom, timeFrom, timeTo, 1L)
            setIntervalPreset(intervalPreset, p)
        }

        OnlineExportIntervalPreset.LAST_3H -> {
            applyLastHours(availableTo, availableFrom, timeFrom, timeTo, 3L)
            setIntervalPreset(intervalPreset, p)
        }

        OnlineExportIntervalPreset.LAST_6H -> {
            applyLastHours(availableTo, availableFrom, timeFrom, timeTo, 6L)
            setIntervalPreset(intervalPreset, p)
        }

        OnlineExportIntervalPreset.CUSTOM -> setIntervalPreset(intervalPreset, p)
    }
}

@Composable
private fun ColumnScope.PresetDropdownItems(
    timeFrom: MutableState<String>,
    wireDefaultFrom: String,
    timeTo: MutableState<String>,
    wireDefaultTo: String,
    availableTo: Instant?,
    availableFrom: Instant?,
    isDark: Boolean,
    presetExpanded: MutableState<Boolean>,
    intervalPreset: MutableState<OnlineExportIntervalPreset>,
) {
    // Each click lambda is remembered per preset and the listed inputs, so it is rebuilt when a
    // default string or a buffer bound changes.
    OnlineExportIntervalPreset.entries.forEach { p ->
        DropdownMenuItem(
            text = {
                Text(
                    label(p),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textPrimary(isDark),
                )
            },
            onClick = remember(p, timeFrom, wireDefaultFrom, timeTo, wireDefaultTo, availableTo, availableFrom) {
                {
                    onPresetSelected(
                        presetExpanded,
                        wireDefaultFrom,
                        wireDefaultTo,
                        timeFrom,
                        timeTo,
                        intervalPreset,
                        availableTo,
                        availableFrom,
                        p,
                    )
                }
            },
        )
    }
}

private fun onFromTimePicked(
    d: LocalDate,
    timeFrom: MutableState<String>,
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate>,
    t: LocalTime,
) {
    // The combined value is stored before dismissFromTimePick gets the picker flag and the pending
    // date.
    onTimeFromCustom(timeFrom, reportWireFromDateAndTime(d, t))
    dismissFromTimePick(showPickFromTime, pendingPickFromDate)
}

private fun onToTimePicked(
    d: LocalDate,
    timeTo: MutableState<String>,
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate>,
    t: LocalTime,
) {
    onTimeToCustom(timeTo, reportWireFromDateAndTime(d, t))
    dismissToTimePick(showPickToTime, pendingPickToDate)
}

private fun setTimeFromToDefaultFrom(wireDefaultFrom: String, timeFrom: MutableState<String>) {
    onTimeFromCustom(timeFrom, wireDefaultFrom)
}

/**
 * This puts the default end value into the from field, so each field can take either default.
 */
private fun setTimeFromToDefaultTo(wireDefaultTo: String, timeFrom: MutableState<String>) {
    onTimeFromCustom(timeFrom, wireDefaultTo)
}

private fun setTimeToToDefaultFrom(wireDefaultFrom: String, timeTo: MutableState<String>) {
    onTimeToCustom(timeTo, wireDefaultFrom)
}

private fun setTimeToToDefaultTo(wireDefaultTo: String, timeTo: MutableState<String>) {
    onTimeToCustom(timeTo, wireDefaultTo)
}

private fun applyWholeBuffer(
    wireDefaultFrom: String,
    wireDefaultTo: String,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
) {
    // The default strings are stored as given, while applyLastHours formats Instants with
    // formatReportIntervalInput.
    setTimeFrom(timeFrom, wireDefaultFrom)
    setTimeTo(timeTo, wireDefaultTo)
}

// Sets the range to the last [hours] hours of the buffer, never starting before the buffer start.
private fun applyLastHours(
    availableTo: Instant?,
    availableFrom: Instant?,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    hours: Long,
) {
    // Both bounds are required, and without them neither field changes.
    val end = availableTo ?: return
    val bufStart = availableFrom ?: return
    val endSec = end.epochSecond
    val minSec = bufStart.epochSecond
    // Example: end 10000 s, buffer start 5000 s. For 3 hours, 10000 − 10800 = −800 is raised to
    // 5000, which covers the whole buffer. For 1 hour, 6400 is kept.
    val startSec = (endSec - hours * 3600L).coerceAtLeast(minSec)
    // Only whole seconds survive for the start, while end is formatted with whatever precision it
    // has.
    val startInst = Instant.ofEpochSecond(startSec)
    setTimeFrom(timeFrom, formatReportIntervalInput(startInst))
    setTimeTo(timeTo, formatReportIntervalInput(end))
}

private fun MutableState<Boolean>.isPresetExpanded(): Boolean =
    value

/**
 * Writing value tells Compose that readers of this state need to recompose, which is how the
 * dropdown closes.
 */
private fun MutableState<Boolean>.setPresetExpanded(expanded: Boolean) {
    value = expanded
}
