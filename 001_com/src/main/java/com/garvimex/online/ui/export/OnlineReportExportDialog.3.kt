/*
 * Renders the interval part of an export dialog as a ColumnScope extension that reads and writes
 * MutableState holders owned by the caller: the from and to text, the filter switch and the chosen
 * preset. Picking a preset writes timeFrom and timeTo at once. Picking CUSTOM shows editable
 * masked fields and a two-step picker flow: a date dialog stores a pending date, then a seconds
 * wheel opens, bounded to that day. Picker bounds come from availableFrom and availableTo,
 * narrowed by the other end's current text, which is parsed with parseReportIntervalWire and
 * written back with formatReportIntervalInput. When either available bound is null the pickers are
 * disabled, and only typing or the min/max buttons change the values.
 */
package com.garvimex.online.ui.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.reports.MaskedReportDateTimeField
import com.garvimex.reports.ReportRangeDatePickerDialog
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.parseReportIntervalWire
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.SecondaryButton
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf

// Interval section of the online report export dialog: the interval filter
// switch, the period preset menu and, for a custom period, the from/to
// date-time fields with their pickers and the min/max buttons.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.IntervalSection(
    isDark: Boolean,
    availableFrom: Instant?,
    availableTo: Instant?,
    wireDefaultFrom: String,
    wireDefaultTo: String,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    intervalPreset: MutableState<OnlineExportIntervalPreset>,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox writes straight into timeFilterEnabled, and everything below this row
        // branches on that flag.
        DsCheckbox(
            timeFilterEnabled.value,
            { timeFilterEnabled.value = it },
            Modifier.size(20.dp),
            isDark = isDark,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            t(TrKey.REPORT_SET_INTERVAL),
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // With filtering off only the hint is shown; timeFrom and timeTo are not cleared here, so
    // turning the filter back on shows the earlier values.
    if (!timeFilterEnabled.value) {
        Spacer(Modifier.height(4.dp))
        Text(
            t(TrKey.ONLINE_EXPORT_DEFAULT_BUFFER_HINT),
            color = DS.textMuted(isDark).copy(alpha = 0.65f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
    if (timeFilterEnabled.value) {
        Spacer(Modifier.height(8.dp))
        // The zone is read once per composition and used for the picker bounds; the confirm
        // callbacks read ZoneId.systemDefault() again when they run.
        val zone = ZoneId.systemDefault()
        val availableRangeLabel =
            if (availableFrom != null && availableTo != null) {
                // With both bounds known the label shows formatted instants; otherwise it falls
                // back to the raw default strings as given.
                formatReportIntervalInput(availableFrom) + " \u2014 " + formatReportIntervalInput(availableTo)
            } else {
                "$wireDefaultFrom \u2014 $wireDefaultTo"
            }
        Text(
            t(TrKey.REPORT_AVAILABLE_RANGE_PREFIX) + availableRangeLabel,
            color = DS.textMuted(isDark).copy(alpha = 0.75f),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        // Menu open state is local to this composable and kept across recompositions; the caller
        // never sees it.
        var presetExpanded by remember { mutableStateOf(false) }
        Text(
            t(TrKey.COMMON_PERIOD),
            modifier = Modifier.padding(bottom = 4.dp),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        ExposedDropdownMenuBox(
            expanded = presetExpanded,
            onExpandedChange = { presetExpanded = it },
        ) {
            // The field is read-only and shows the enum name, so only the menu below can change
            // the preset.
            OutlinedTextField(
                value = intervalPreset.value.name,
                onValueChange = {},
                readOnly = true,
                modifier = Modifier.menuAnchor().fillMaxWidth(),
            )
            ExposedDropdownMenu(
                expanded = presetExpanded,
                onDismissRequest = { presetExpanded = false },
            ) {
                // Each item stores the preset and closes the menu, then derives a start instant.
                // The end is availableTo, or the current moment when that is unknown.
                OnlineExportIntervalPreset.entries.forEach { preset ->
                    DropdownMenuItem(
                        text = { Text(preset.name, color = DS.textPrimary(isDark)) },
                        onClick = {
                            intervalPreset.value = preset
                            presetExpanded = false
                            val tz = ZoneId.systemDefault()
                            val to = availableTo ?: Instant.now()
                            val from =
                                when (preset) {
                                    // TODAY starts at local midnight of the current date and does
                                    // not depend on the end instant.
                                    OnlineExportIntervalPreset.TODAY ->
                                        LocalDate.now(tz).atStartOfDay(tz).toInstant()
                                    // WEEK subtracts exactly seven 24-hour days from the end as an
                                    // Instant, so an end on day 10 at 12:00 gives a start on day 3
                                    // at 12:00 UTC time, with no DST adjustment.
                                    OnlineExportIntervalPreset.WEEK -> to.minus(7, ChronoUnit.DAYS)
                                    // MONTH goes back one calendar month in the local zone, so its
                                    // length varies; an end on the 31st lands on the last valid
                                    // day of the previous month.
                                    OnlineExportIntervalPreset.MONTH -> to.atZone(tz).minusMonths(1).toInstant()
                                    else -> null
                                }
                            if (from == null) {
                                // Any preset not handled above, CUSTOM among them, resets both
                                // fields to the default strings.
                                timeFrom.value = wireDefaultFrom
                                timeTo.value = wireDefaultTo
                            } else {
                                // The start is raised to availableFrom so a preset never reaches
                                // before the available data.
                                val fromClamped =
                                    if (availableFrom != null && from.isBefore(availableFrom)) availableFrom else from
                                // If the clamped start falls after the end, for example TODAY when
                                // availableTo is earlier than local midnight, neither field is
                                // written, even though the preset has already changed.
                                if (!fromClamped.isAfter(to)) {
                                    timeFrom.value = formatReportIntervalInput(fromClamped)
                                    timeTo.value = formatReportIntervalInput(to)
                                }
                            }
                        },
                    )
                }
            }
        }
        // Custom fields and pickers are composed only while CUSTOM is selected.
        if (intervalPreset.value == OnlineExportIntervalPreset.CUSTOM) {
            Spacer(Modifier.height(10.dp))
            // Keyed on the bounds and the end text, the start pickers' visibility resets to false
            // whenever those change, so an open start dialog closes when its upper cap moves. The
            // pending date is keyed only on the bounds, so it survives text edits.
            var showPickFromDate by remember(availableFrom, availableTo, timeTo.value) { mutableStateOf(false) }
            var showPickFromTime by remember(availableFrom, availableTo, timeTo.value) { mutableStateOf(false) }
            var pendingPickFromDate by remember(availableFrom, availableTo) { mutableStateOf<LocalDate?>(null) }
            // Mirror of the start flags: the end pickers reset when the start text changes.
            var showPickToDate by remember(availableFrom, availableTo, timeFrom.value) { mutableStateOf(false) }
            var showPickToTime by remember(availableFrom, availableTo, timeFrom.value) { mutableStateOf(false) }
            var pendingPickToDate by remember(availableFrom, availableTo) { mutableStateOf<LocalDate?>(null) }

            // Clearing the pending date along with the wheel flag means the next time wheel can
            // open only after a fresh date choice.
            fun dismissFromTimePick() {
                showPickFromTime = false
                pendingPickFromDate = null
            }

            fun dismissToTimePick() {
                showPickToTime = false
                pendingPickToDate = null
            }

            // The start may not go past the chosen end, the end not before the chosen start.
            val maxForFromInstant =
                if (availableFrom != null && availableTo != null) {
                    // End text that does not parse leaves availableTo as the start's cap.
                    val capTo = parseReportIntervalWire(timeTo.value)
                    if (capTo != null) minOf(availableTo, capTo) else availableTo
                } else {
                    null
                }
            val minForToInstant =
                if (availableFrom != null && availableTo != null) {
                    // Start text that does not parse leaves availableFrom as the end's lower
                    // bound.
                    val capFrom = parseReportIntervalWire(timeFrom.value)
                    if (capFrom != null) maxOf(availableFrom, capFrom) else availableFrom
                } else {
                    null
                }
            // The start picker is enabled only while its window is non-empty; if the end text is
            // earlier than availableFrom, the cap is that earlier instant and canPickFrom is
            // false.
            val canPickFrom =
                availableFrom != null && availableTo != null && maxForFromInstant != null &&
                    !availableFrom.isAfter(maxForFromInstant)
            val canPickTo =
                availableFrom != null && availableTo != null && minForToInstant != null &&
                    !minForToInstant.isAfter(availableTo)

            // The date dialog opens on the current start text or on availableFrom, limited to
            // availableFrom through the cap. Choosing a date makes it pending and hands over to
            // the time wheel.
            if (showPickFromDate && availableFrom != null && maxForFromInstant != null) {
                ReportRangeDatePickerDialog(
                    parseReportIntervalWire(timeFrom.value) ?: availableFrom,
                    availableFrom,
                    maxForFromInstant,
                    isDark,
                    { showPickFromDate = false },
                    { d ->
                        pendingPickFromDate = d
                        // Both flags are set in one callback, so the next composition shows only
                        // the wheel and never both dialogs.
                        showPickFromDate = false
                        showPickFromTime = true
                    },
                )
            }
            if (showPickFromTime && pendingPickFromDate != null && availableFrom != null && maxForFromInstant != null) {
                val d = pendingPickFromDate!!
                // Local day bounds: the end is one millisecond before the next midnight,
                // 23:59:59.999 for any day.
                val dayStart = d.atStartOfDay(zone).toInstant()
                val dayEnd = d.plusDays(1).atStartOfDay(zone).minusNanos(1_000_000).toInstant()
                // The wheel's window is the overlap of the chosen day with availableFrom through
                // the cap.
                val allowedMin = maxOf(availableFrom, dayStart)
                val allowedMax = minOf(maxForFromInstant, dayEnd)
                // Ordering the pair guarantees lo is not after hi, so the wheel always gets an
                // ordered min and max.
                val lo = minOf(allowedMin, allowedMax)
                val hi = maxOf(allowedMin, allowedMax)
                val minT = lo.atZone(zone).toLocalTime()
                val maxT = hi.atZone(zone).toLocalTime()
                // The initial time comes from the current start text, even if it is on another
                // day, or else the window's minimum.
                val initT = parseReportIntervalWire(timeFrom.value)?.atZone(zone)?.toLocalTime() ?: minT
                // On confirm the pending date and the chosen time are joined in the system zone,
                // formatted into timeFrom, and the pending state is cleared.
                ReportTimeSecondsWheelDialog(
                    initT,
                    minT,
                    maxT,
                    isDark,
                    { dismissFromTimePick() },
                    { time ->
                        timeFrom.value =
                            formatReportIntervalInput(d.atTime(time).atZone(ZoneId.systemDefault()).toInstant())
                        dismissFromTimePick()
                    },
                )
            }
            // The end's date dialog opens on the current end text or on minForToInstant, limited
            // to minForToInstant through availableTo.
            if (showPickToDate && minForToInstant != null && availableTo != null) {
                ReportRangeDatePickerDialog(
                    parseReportIntervalWire(timeTo.value) ?: minForToInstant,
                    minForToInstant,
                    availableTo,
                    isDark,
                    { showPickToDate = false },
                    { d ->
                        pendingPickToDate = d
                        showPickToDate = false
                        showPickToTime = true
                    },
                )
            }
            // Same derivation as the start wheel, but the window is the day's overlap with
            // minForToInstant through availableTo, and confirm writes timeTo.
            if (showPickToTime && pendingPickToDate != null && minForToInstant != null && availableTo != null) {
                val d = pendingPickToDate!!
                val dayStart = d.atStartOfDay(zone).toInstant()
                val dayEnd = d.plusDays(1).atStartOfDay(zone).minusNanos(1_000_000).toInstant()
                val allowedMin = maxOf(minForToInstant, dayStart)
                val allowedMax = minOf(availableTo, dayEnd)
                val lo = minOf(allowedMin, allowedMax)
                val hi = maxOf(allowedMin, allowedMax)
                val minT = lo.atZone(zone).toLocalTime()
                val maxT = hi.atZone(zone).toLocalTime()
                val initT = parseReportIntervalWire(timeTo.value)?.atZone(zone)?.toLocalTime() ?: minT
                ReportTimeSecondsWheelDialog(
                    initT,
                    minT,
                    maxT,
                    isDark,
                    { dismissToTimePick() },
                    { time ->
                        timeTo.value =
                            formatReportIntervalInput(d.atTime(time).atZone(ZoneId.systemDefault()).toInstant())
                        dismissToTimePick()
                    },
                )
            }

            // Typing writes raw text straight into timeFrom; the pick action is enabled per
            // canPickFrom and opens only the date step.
            MaskedReportDateTimeField(
                t(TrKey.REPORT_FROM_DATETIME_LABEL),
                timeFrom.value,
                { timeFrom.value = it },
                isDark,
                canPickFrom,
                { showPickFromDate = true },
            )
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Min sets the start to the default start string, without checking it against the
                // end text.
                SecondaryButton(
                    t(TrKey.REPORT_MIN_SHORT),
                    { timeFrom.value = wireDefaultFrom },
                    isDark,
                    Modifier.weight(1f),
                )
                // Max sets the start to the default end string, which makes start and end equal if
                // the end is also at its default.
                SecondaryButton(
                    t(TrKey.REPORT_MAX_SHORT),
                    { timeFrom.value = wireDefaultTo },
                    isDark,
                    Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(8.dp))
            MaskedReportDateTimeField(
                t(TrKey.REPORT_TO_DATETIME_LABEL),
                timeTo.value,
                { timeTo.value = it },
                isDark,
                canPickTo,
                { showPickToDate = true },
            )
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Min sets the end to the default start string, even if the start text is later
                // than that.
                SecondaryButton(
                    t(TrKey.REPORT_MIN_SHORT),
                    { timeTo.value = wireDefaultFrom },
                    isDark,
                    Modifier.weight(1f),
                )
                // Max sets the end to the default end string, the same value the preset reset
                // writes.
                SecondaryButton(
                    t(TrKey.REPORT_MAX_SHORT),
                    { timeTo.value = wireDefaultTo },
                    isDark,
                    Modifier.weight(1f),
                )
            }
        }
    }
}
