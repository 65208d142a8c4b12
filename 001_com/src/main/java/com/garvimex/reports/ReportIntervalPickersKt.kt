/*
 * Turns a calendar day plus a time of day into the report interval wire string. It also provides
 * two private dialogs that gather those parts: a month-by-month day picker limited to a date
 * range, and a clock dial for hours, minutes and seconds limited by optional time bounds taken
 * from report pickup bounds. Each dialog keeps its pending choice in remembered Compose state,
 * which is reseeded when its inputs change. A value reaches the callback only from the OK button,
 * after being clamped again to its limits; Cancel or dismissal calls onDismiss without a value.
 */
package com.garvimex.reports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Собирает «локальные» день и время в [java.time.Instant] в [ZoneId.systemDefault] и кодирует через [formatReportIntervalInput].
 */
fun reportWireFromDateAndTime(date: LocalDate, time: LocalTime): String {
    // Uses the device's current default zone on each call, so the same day and time can encode to
    // different instants on devices set to different zones.
    val zone = ZoneId.systemDefault()
    // atZone moves a local time that a zone transition skips forward by the gap length, e.g. 02:30
    // inside a one-hour spring gap becomes 03:30; in an overlap it keeps the earlier offset.
    val inst = date.atTime(time).atZone(zone).toInstant()
    return formatReportIntervalInput(inst)
}

/**
 * Shows one month at a time, with arrows limited to the months containing minDate and maxDate. A
 * tap only updates the pending selection, and onDateConfirmed receives that selection after OK.
 * minDate must not be after maxDate, otherwise coerceIn throws IllegalArgumentException.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LocalDatePickerDialog(
    onDismiss: () -> Unit,
    onDateConfirmed: (LocalDate) -> Unit,
    minDate: LocalDate,
    maxDate: LocalDate,
    initialDate: LocalDate,
) {
    // Clamping first means an initialDate outside the range opens on the nearest allowed day, e.g.
    // a day before minDate opens on minDate itself.
    val start = initialDate.coerceIn(minDate, maxDate)
    // Keyed on start, so a different clamped initial date resets both the visible month and the
    // selection, while recompositions with the same start keep the month the user browsed to.
    var visibleMonth by remember(start) { mutableStateOf(YearMonth.from(start)) }
    var selected by remember(start) { mutableStateOf(start) }

    val minNoDaysBehind = YearMonth.from(minDate)
    val maxNoDaysAhead = YearMonth.from(maxDate)
    // Navigation is by whole month: if minDate falls anywhere in a month, the back arrow is
    // disabled while that month is shown, even though earlier days of that month lie outside the
    // range.
    val prevEnabled = visibleMonth.isAfter(minNoDaysBehind)
    val nextEnabled = visibleMonth.isBefore(maxNoDaysAhead)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.reports_custom_period_pick)) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        enabled = prevEnabled,
                        onClick = {
                            visibleMonth = visibleMonth.minusMonths(1)
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowLeft,
                            contentDescription = stringResource(R.string.reports_calendar_prev),
                            modifier = Modifier.size(28.dp),
                        )
                    }
                    Text(
                        text = visibleMonth.localizedMonthTitle(),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    IconButton(
                        enabled = nextEnabled,
                        onClick = {
                            visibleMonth = visibleMonth.plusMonths(1)
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowRight,
                            contentDescription = stringResource(R.string.reports_calendar_next),
                            modifier = Modifier.size(28.dp),
                        )
                    }
                }
                // The header always runs Monday to Sunday (DayOfWeek 1 to 7) in the default
                // locale's short names joined by spaces, whatever day the locale treats as first
                // in the week.
                Text(
                    text = (0..6).joinToString(" ") { idx ->
                        DayOfWeek.of(1 + idx).getDisplayName(TextStyle.SHORT, Locale.getDefault())
                    },
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                // The grid receives the bounds and the current selection; the dialog only reacts
                // to the clicked day and to whether it belongs to the shown month. A null day in
                // onDayClick throws NullPointerException.
                VisibleMonthDayGrid(
                    month = visibleMonth,
                    selected = selected,
                    minDate = minDate,
                    maxDate = maxDate,
                    onDayClick = { d, inMonth ->
                        selected = d!!
                        // A day from a neighbouring month switches the visible month to it
                        if (!inMonth) {
                            // This switch does not check the arrow limits; prevEnabled and
                            // nextEnabled are recomputed from the new month on the next
                            // composition.
                            val newM = YearMonth.from(d)
                            visibleMonth = newM
                        }
                    },
                )
            }
        },
        confirmButton = {
            OutlinedButton(
                onClick = {
                    val picked = selected.coerceIn(minDate, maxDate)
                    onDateConfirmed(picked)
                },
            ) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
            ) { Text(stringResource(android.R.string.cancel)) }
        },
        containerColor = Color.White,
    )
}

/**
 * Edits the hour, minute and second of a time whose starting value comes from
 * reportsDialogInitialLocalTime, and passes only the LocalTime, without a date, to onConfirm after
 * OK.
 */
@Composable
private fun ReportTimeSecondsWheelDialog(
    initialInterval: String,
    bounds: ReportPickupBounds,
    isFromEdge: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (LocalTime) -> Unit,
) {
    // Keyed on a fingerprint of the bounds rather than the bounds object, so the initial value is
    // recomputed only when that fingerprint, the interval string or the edge flag changes.
    val initial = remember(initialInterval, isFromEdge, reportsDefaultRangeFingerprint(bounds)) {
        reportsDialogInitialLocalTime(initialInterval, bounds, isFromEdge)
    }
    val minD = remember(bounds.lowerExclusive) {
        bounds.lowerExclusive?.reportPickupLocalDate()
    }
    val maxD = remember(bounds.upperExclusive) {
        bounds.upperExclusive?.reportPickupLocalDate()
    }
    // The lower bound's time limits the dial only when the initial value falls on the same local
    // date as that bound; on any other date the time is unrestricted. The !! holds because minD is
    // non-null only when lowerExclusive is.
    val minTimeInclusive = remember(minD, isFromEdge, initial) {
        if (minD != null && initial.toLocalDate() == minD) bounds.lowerExclusive!!.reportPickupLocalTime() else null
    }
    val maxTimeInclusive = remember(maxD, isFromEdge, initial) {
        if (maxD != null && initial.toLocalDate() == maxD) bounds.upperExclusive!!.reportPickupLocalTime() else null
    }
    // Each field reseeds from initial when initial changes, which also discards any unconfirmed
    // dial edits.
    var hour by remember(initial) { mutableIntStateOf(initial.hour) }
    var minute by remember(initial) { mutableIntStateOf(initial.minute) }
    var second by remember(initial) { mutableIntStateOf(initial.second) }

    fun current(): LocalTime {
        // LocalTime.of throws DateTimeException unless hour is 0–23 and minute and second are
        // 0–59, so the dial must report values in those ranges.
        return LocalTime.of(hour, minute, second)
    }

    // Keeps the picked time inside the optional inclusive bounds
    fun clampTime(t0: LocalTime): LocalTime {
        var t = t0
        // Bounds act inclusively here; e.g. with a minimum of 10:15:00, a pick of 09:00:00 becomes
        // 10:15:00, while 10:15:00 itself stays unchanged.
        if (minTimeInclusive != null && t.isBefore(minTimeInclusive)) t = minTimeInclusive
        // The maximum is checked last, so if the minimum were later than the maximum, the result
        // would be the maximum.
        if (maxTimeInclusive != null && t.isAfter(maxTimeInclusive)) t = maxTimeInclusive
        return t
    }

    // The dial is also given the limits, but the OK handler still clamps the assembled time before
    // calling onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.reports_custom_period_pick_time)) },
        text = {
            val clock = @Composable {
                TimeClockDialPicker(
                    hour24 = hour,
                    minute = minute,
                    second = second,
                    onTimeChange = { h, m, s ->
                        hour = h
                        minute = m
                        second = s
                    },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    enabled = true,
                    minTimeInclusive = minTimeInclusive,
                    maxTimeInclusive = maxTimeInclusive,
                    readOnly = false,
                )
            }
            when {
                // Only when both limits apply is the dial placed in a vertically scrolling Column;
                // the other two branches render the same unwrapped dial.
                minTimeInclusive != null && maxTimeInclusive != null -> Column(
                    Modifier.verticalScroll(rememberScrollState()),
                ) { clock() }
                minTimeInclusive != null || maxTimeInclusive != null -> clock()
                else -> clock()
            }
        },
        confirmButton = {
            OutlinedButton(
                onClick = {
                    val t0 = current()
                    val t = clampTime(t0)
                    onConfirm(t)
                },
            ) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
            ) { Text(stringResource(android.R.string.cancel)) }
        },
        containerColor = Color.White,
    )
}
