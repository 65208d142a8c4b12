package com.garvimex.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.reports.ChannelFilter
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import java.time.LocalDate

// --- preset helpers ---
// Entering a time by hand switches the preset selection to "custom".
internal fun onTimeFromCustom(onTimeFrom: (String) -> Unit, presetModeOverride: MutableState<String?>, s: String) {
    // The preset switches to "custom" before the typed value is passed on, so any hand edit leaves
    // the preset list.
    setPresetMode(presetModeOverride,"custom")
    onTimeFrom(s)
}
internal fun onTimeToCustom(onTimeTo: (String) -> Unit, presetModeOverride: MutableState<String?>, s: String) {
    // Same rule as the start time: a hand-typed end time also sets the preset to "custom".
    setPresetMode(presetModeOverride,"custom")
    onTimeTo(s)
}

// ── Date/Time picker helpers ──

private fun getPresetExpanded(presetExpanded: MutableState<Boolean>): Boolean { return presetExpanded.value}

private fun setPresetExpanded(presetExpanded: MutableState<Boolean>, value: Boolean) { presetExpanded.value = value }

private fun getShowPickFromDate(showPickFromDate: MutableState<Boolean>): Boolean { return showPickFromDate.value }

private fun setShowPickFromDate(showPickFromDate: MutableState<Boolean>, value: Boolean) { showPickFromDate.value = value }

private fun getShowPickFromTime(showPickFromTime: MutableState<Boolean>): Boolean { return showPickFromTime.value }

private fun setShowPickFromTime(showPickFromTime: MutableState<Boolean>, value: Boolean) { showPickFromTime.value = value }

private fun getPendingPickFromDate(pendingPickFromDate: MutableState<LocalDate?>): LocalDate? { return pendingPickFromDate.value }

private fun setPendingPickFromDate(pendingPickFromDate: MutableState<LocalDate?>, value: LocalDate?) { pendingPickFromDate.value = value }

private fun getShowPickToDate(showPickToDate: MutableState<Boolean>): Boolean { return showPickToDate.value }

private fun setShowPickToDate(showPickToDate: MutableState<Boolean>, value: Boolean) { showPickToDate.value = value }

private fun getShowPickToTime(showPickToTime: MutableState<Boolean>): Boolean { return showPickToTime.value }

private fun setShowPickToTime(showPickToTime: MutableState<Boolean>, value: Boolean) { showPickToTime.value = value }

private fun getPendingPickToDate(pendingPickToDate: MutableState<LocalDate?>): LocalDate? { return pendingPickToDate.value }

private fun setPendingPickToDate(pendingPickToDate: MutableState<LocalDate?>, value: LocalDate?) { pendingPickToDate.value = value }

// Closing a time picker also drops the date picked before it.
private fun dismissFromTimePick(showPickFromTime: MutableState<Boolean>, pendingPickFromDate: MutableState<LocalDate?>) {
    // Hiding the time picker also drops the date chosen before it, so a later pick cannot join an
    // old date to a new time.
    setShowPickFromTime(showPickFromTime, false)
    setPendingPickFromDate(pendingPickFromDate, null)
}

/**
 * End-side twin of dismissFromTimePick: it hides the picker and clears the pending end date.
 */
private fun dismissToTimePick(showPickToTime: MutableState<Boolean>, pendingPickToDate: MutableState<LocalDate?>) {
    setShowPickToTime(showPickToTime, false)
    setPendingPickToDate(pendingPickToDate, null)
}

@Composable
internal fun ColumnScope.channelsContent(
    isDark: Boolean,
    channels: List<Pair<String, String>>,
    anyChannelSelected: Boolean,
    channelSelected: MutableList<Boolean>,
    channelFilters: MutableList<ChannelFilter>
) {
    Text(t(TrKey.REPORT_CHANNELS), Modifier.padding(bottom = 6.dp), color = DS.textMuted(isDark),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall)
    channels.forEachIndexed { idx, (name, unit) ->
        val selected = channelSelected.getOrElse(idx) { true }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DsCheckbox(selected, { checked ->
                channelSelected[idx] = checked
                // An unchecked channel also gets its filter switched off.
                if (!checked) {
                    val cf = channelFilters.getOrNull(idx)
                    // The filter is rewritten only when it exists and is on, so an unchecked
                    // channel with no filter or an already-off filter changes nothing. copy keeps
                    // every other filter setting.
                    if (cf?.enabled == true) channelFilters[idx] = cf.copy(enabled = false)
                }
            }, modifier = Modifier.size(20.dp), isDark = isDark)
            Spacer(Modifier.width(6.dp))
            // Each row reads as name and unit, e.g. ("T", "°C") gives "T (°C)".
            Text("$name ($unit)", color = if(isDark) Color.White else DS.textPrimaryLight,
                style = MaterialTheme.typography.bodySmall)
        }
    }
    // anyChannelSelected comes from the caller and is not recomputed from channelSelected here, so
    // the warning follows whatever the caller passed.
    if (!anyChannelSelected) {
        Spacer(Modifier.height(6.dp))
        Text(t(TrKey.REPORT_NO_CHANNEL_SELECTED), color = DS.red600,
            style = MaterialTheme.typography.labelSmall)
    }
}
