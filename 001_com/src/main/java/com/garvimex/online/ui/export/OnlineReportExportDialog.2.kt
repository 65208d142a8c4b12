/*
 * Builds the export dialog's interval preset selector and small helpers over Compose MutableState
 * holders for picker visibility, pending dates and from/to wire strings. ExportIntervalFields
 * draws a read-only field that anchors an exposed dropdown, with its text taken from the current
 * preset label and the menu shown while presetExpanded is true. The menu items get the same state
 * holders the field uses, so both read and write one shared state. Custom from/to values pass
 * through canonicalizeReportIntervalWire before they are stored. Dismissing a time pick clears its
 * visibility flag and its pending date together.
 */
package com.garvimex.online.ui.export

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garvimex.reports.canonicalizeReportIntervalWire
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsTextFieldVariant
import java.time.Instant
import java.time.LocalDate

// Read-only interval preset field anchored to its dropdown of interval choices.
@Composable
private fun ExportIntervalFields(
    isDark: Boolean,
    intervalPreset: MutableState<OnlineExportIntervalPreset>,
    presetExpanded: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    wireDefaultFrom: String,
    timeTo: MutableState<String>,
    wireDefaultTo: String,
    availableTo: Instant,
    availableFrom: Instant,
    scope: ExposedDropdownMenuBoxScope,
) {
    // onValueChange does nothing and readOnly is set, so typing cannot change the preset; only the
    // dropdown can.
    DsCompactOutlinedField(
        value = intervalPresetOf(intervalPreset).label(),
        onValueChange = {},
        isDarkTheme = isDark,
        readOnly = true,
        inputVariant = DsTextFieldVariant.Threshold,
        textStyle = MaterialTheme.typography.bodySmall,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isPresetExpanded(presetExpanded)) },
        modifier = with(scope) {
            // menuAnchor exists only inside ExposedDropdownMenuBoxScope, hence with(scope).
            // PrimaryNotEditable with enabled true lets the box treat a tap on the field as a
            // request to expand the menu.
            Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
        }
    )
    // Dismissal only clears presetExpanded; the preset and times keep whatever value they had.
    scope.DsExposedDropdownMenu(
        expanded = isPresetExpanded(presetExpanded),
        onDismissRequest = { setPresetExpanded(presetExpanded, false) },
        isDarkTheme = isDark,
        content = {
            exportIntervalMenuItems(
                timeFrom = timeFrom,
                wireDefaultFrom = wireDefaultFrom,
                timeTo = timeTo,
                wireDefaultTo = wireDefaultTo,
                availableTo = availableTo,
                availableFrom = availableFrom,
                isDark = isDark,
                presetExpanded = presetExpanded,
                intervalPreset = intervalPreset,
            )
        }
    )
}

/**
 * Each pair only reads or writes the holder's value, so callers pass the MutableState itself
 * rather than a delegated property.
 */
private fun isShowPickFromDate(s: MutableState<Boolean>): Boolean = s.value
private fun setShowPickFromDate(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun isShowPickFromTime(s: MutableState<Boolean>): Boolean = s.value
private fun setShowPickFromTime(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun pendingPickFromDate(s: MutableState<LocalDate?>): LocalDate? = s.value
private fun setPendingPickFromDate(s: MutableState<LocalDate?>, v: LocalDate?) {
    s.value = v
}
private fun isShowPickToDate(s: MutableState<Boolean>): Boolean = s.value
private fun setShowPickToDate(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun isShowPickToTime(s: MutableState<Boolean>): Boolean = s.value
private fun setShowPickToTime(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun pendingPickToDate(s: MutableState<LocalDate?>): LocalDate? = s.value
private fun setPendingPickToDate(s: MutableState<LocalDate?>, v: LocalDate?) {
    s.value = v
}

/**
 * The picked wire string is canonicalized before storage rather than stored as received.
 */
private fun onTimeFromCustom(timeFrom: MutableState<String>, wire: String) {
    setTimeFromWire(timeFrom, canonicalizeReportIntervalWire(wire))
}

private fun onTimeToCustom(timeTo: MutableState<String>, wire: String) {
    setTimeToWire(timeTo, canonicalizeReportIntervalWire(wire))
}

/**
 * Both steps run so that a cancelled time pick does not leave its pending date behind for the next
 * pick.
 */
private fun dismissFromTimePick(
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate?>,
) {
    setShowPickFromTime(showPickFromTime, false)
    setPendingPickFromDate(pendingPickFromDate, null)
}

private fun dismissToTimePick(
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate?>,
) {
    setShowPickToTime(showPickToTime, false)
    setPendingPickToDate(pendingPickToDate, null)
}
