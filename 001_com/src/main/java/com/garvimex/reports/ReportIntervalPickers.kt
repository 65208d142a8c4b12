/*
 * Shows Compose dialogs for picking a report date and a time of day, each keeping a draft value in
 * local state until the user confirms it. The date dialog limits its initial date to the bounds
 * and keeps the visible month and the selected date as separate state. It draws a Monday-first
 * six-week grid, and the Select button hands back the selected date, again limited to the bounds.
 * The range wrapper turns instants into system-zone dates and passes them to the date dialog. The
 * time dialog holds hour, minute and second counters that the wheel columns write through
 * onSelect; the bounds apply to the initial time and again in confirmTime, not while the wheels
 * scroll.
 */
package com.garvimex.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.common.AppLanguage
import com.garvimex.common.localeRU
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.time.Instant
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.mutableIntStateOf
import com.garvimex.theme.Radius
import java.time.LocalTime
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.MutableIntState

/**
 * Formats the headline as two-digit day, two-digit month and four-digit year, so the fifth of
 * March shows as 05.03 followed by the year.
 */
private val reportDateHeadlineFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * The order runs Monday to Sunday to match the grid, which starts each row on Monday; the labels
 * are looked up again on every call, so a language change takes effect at once.
 */
private fun reportCalendarWeekdayLabels(lang: AppLanguage): List<String> = listOf(
    I18n.string(lang, TrKey.REPORT_WEEKDAY_MON),
    I18n.string(lang, TrKey.REPORT_WEEKDAY_TUE),
    I18n.string(lang, TrKey.REPORT_WEEKDAY_WED),
    I18n.string(lang, TrKey.REPORT_WEEKDAY_THU),
    I18n.string(lang, TrKey.REPORT_WEEKDAY_FRI),
    I18n.string(lang, TrKey.REPORT_WEEKDAY_SAT),
    I18n.string(lang, TrKey.REPORT_WEEKDAY_SUN),
)

/**
 * Pattern letter L is the standalone month name, which gives the nominative form in Russian for a
 * title. Only EN gets English; every other language value falls back to localeRU.
 */
private fun reportCalendarMonthTitle(yearMonth: YearMonth, lang: AppLanguage): String {
    val locale = if (lang == AppLanguage.EN) Locale.ENGLISH else localeRU
    return yearMonth.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
}

/**
 * Draws a month calendar in a dialog of its own width. Null bounds fall back to the first day of
 * 1970 and the last day of 2100. Dates outside the bounds are drawn dimmed and can't be tapped.
 * Cancel calls onDismiss, and Select passes the current selection to onDateConfirmed. The dialog
 * does not close itself; the caller has to stop showing it in either callback.
 */
@Composable
fun LocalDatePickerDialog(
    initialDate: LocalDate,
    minSelectableDate: LocalDate? = null,
    maxSelectableDate: LocalDate? = null,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onDateConfirmed: (LocalDate) -> Unit,
) {
    val minDate = minSelectableDate ?: LocalDate.of(1970, 1, 1)
    // maxOf keeps the default upper bound from falling below a late minDate. A caller-supplied max
    // earlier than min still reaches coerceIn, which throws when the range is inverted.
    val maxDate = maxSelectableDate ?: maxOf(minDate, LocalDate.of(2100, 12, 31))
    // Keyed on all three values, so a new initial date or new bounds are clamped again. For
    // example, an initial date before minDate becomes minDate itself.
    val normalizedInitialDate = remember(initialDate, minDate, maxDate) { initialDate.coerceIn(minDate, maxDate) }
    val lang = LocalAppLanguage.current
    // Both pieces of state are keyed on the normalized date, so a new initial date throws away the
    // month the user browsed to and any date picked but not yet confirmed.
    var visibleMonth by remember(normalizedInitialDate) { mutableStateOf(YearMonth.from(normalizedInitialDate)) }
    var selectedDate by remember(normalizedInitialDate) { mutableStateOf(normalizedInitialDate) }
    // Read once when the dialog first composes and used only to tint today's cell.
    val today = remember { LocalDate.now(ZoneId.systemDefault()) }
    // Writes the same reset into the state when the normalized date changes, so the visible month
    // and the selection always follow the latest initial date.
    LaunchedEffect(normalizedInitialDate) {
        visibleMonth = YearMonth.from(normalizedInitialDate)
        selectedDate = normalizedInitialDate
    }
    // Compares whole months, so the arrows stop at the bound months even when the bound falls
    // mid-month. With minDate on the 20th of a month, that month is the earliest reachable, and
    // its days before the 20th stay disabled.
    val canGoPrevMonth = visibleMonth > YearMonth.from(minDate)
    val canGoNextMonth = visibleMonth < YearMonth.from(maxDate)

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Needed because usePlatformDefaultWidth is off: the Surface sets its own width between
        // 320 and 400 dp.
        val shape = com.garvimex.theme.Radius.dialogShape
        val container = DS.surface(isDark)
        Surface(
            modifier = Modifier
                .widthIn(min = 320.dp, max = 400.dp)
                .padding(16.dp),
            shape = shape,
            color = container,
            tonalElevation = 0.dp,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
            ) {
                Text(
                    text = t(TrKey.REPORT_PICK_DATE_TITLE),
                    style = MaterialTheme.typography.labelMedium,
                    color = DS.textMuted(isDark),
                )
                Spacer(Modifier.height(4.dp))
                // Shows the draft selection, which changes on each tap, not the value last
                // confirmed.
                Text(
                    text = selectedDate.format(reportDateHeadlineFormatter),
                    style = MaterialTheme.typography.headlineSmall,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                // Навигация по месяцам.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // When disabled, the arrow is dimmed to 40 percent and its click handler is
                    // switched off rather than removed, so the layout does not shift.
                    Text(
                        text = "<",
                        style = MaterialTheme.typography.titleLarge,
                        color = if (canGoPrevMonth) DS.textPrimary(isDark) else DS.textMuted(isDark).copy(alpha = 0.4f),
                        modifier = Modifier
                            .clip(com.garvimex.theme.Radius.microShape)
                            .clickable(enabled = canGoPrevMonth) { visibleMonth = visibleMonth.minusMonths(1) }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                    // Weight 1 lets the title take all the space left between the two arrows, so
                    // it stays centred whatever the month name's length.
                    Text(
                        text = reportCalendarMonthTitle(visibleMonth, lang),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = DS.textPrimary(isDark),
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = ">",
                        style = MaterialTheme.typography.titleLarge,
                        color = if (canGoNextMonth) DS.textPrimary(isDark) else DS.textMuted(isDark).copy(alpha = 0.4f),
                        modifier = Modifier
                            .clip(com.garvimex.theme.Radius.microShape)
                            .clickable(enabled = canGoNextMonth) { visibleMonth = visibleMonth.plusMonths(1) }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Заголовок календаря: дни недели.
                Row(modifier = Modifier.fillMaxWidth()) {
                    reportCalendarWeekdayLabels(lang).forEach { day ->
                        Text(
                            text = day,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.textMuted(isDark),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Goes back to the Monday on or before the first of the month. If the month starts
                // on a Wednesday, the grid begins two days earlier. A month has at most six
                // leading days and 31 days, which is 37 cells, so the 42 cells of six rows always
                // cover it.
                val gridStart = remember(visibleMonth) {
                    visibleMonth.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                }
                // Сетка календаря 6x7.
                repeat(6) { weekIndex ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        repeat(7) { dayIndex ->
                            val date = gridStart.plusDays((weekIndex * 7 + dayIndex).toLong())
                            // Comparing the month alone is enough, because the 42 cells reach only
                            // into the months on either side, and their month values differ from
                            // the visible one.
                            val inMonth = date.month == visibleMonth.month
                            // Both bounds are inclusive, so minDate and maxDate themselves can be
                            // picked.
                            val enabled = !date.isBefore(minDate) && !date.isAfter(maxDate)
                            val selected = date == selectedDate
                            val isToday = date == today
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp)
                                    .then(
                                        if (enabled) Modifier.clickable {
                                            selectedDate = date
                                            // A tap on a spill-over day from a neighbouring month
                                            // also moves the grid to that month.
                                            if (!inMonth) visibleMonth = YearMonth.from(date)
                                        } else Modifier,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The first matching case wins, so a disabled date from another
                                // month gets the dimmest colour, 0.35 alpha, not the 0.55 used for
                                // enabled spill-over days.
                                val textColor = when {
                                    !enabled -> DS.textMuted(isDark).copy(alpha = 0.35f)
                                    !inMonth -> DS.textMuted(isDark).copy(alpha = 0.55f)
                                    else -> DS.textPrimary(isDark)
                                }
                                // The filled circle with white text replaces the today styling
                                // when today is selected.
                                if (selected) {
                                    Box(
                                        modifier = Modifier
                                            .size(36.dp)
                                            .background(DS.blue600, CircleShape),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = date.dayOfMonth.toString(),
                                            color = Color.White,
                                            fontWeight = FontWeight.SemiBold,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                } else {
                                    Box(
                                        modifier = Modifier
                                            .size(36.dp)
                                            .then(
                                                if (isToday && enabled) {
                                                    Modifier.background(
                                                        DS.blue600.copy(alpha = if (isDark) 0.2f else 0.12f),
                                                        CircleShape,
                                                    )
                                                } else {
                                                    Modifier
                                                },
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = date.dayOfMonth.toString(),
                                            color = if (isToday && enabled) DS.blue600 else textColor,
                                            fontWeight = if (isToday && enabled) FontWeight.SemiBold else FontWeight.Normal,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_CANCEL),
                        onClick = onDismiss,
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                    // Clamped once more on confirm, so the callback only ever receives a date
                    // within the bounds.
                    PrimaryButton(
                        text = t(TrKey.COMMON_SELECT),
                        onClick = { onDateConfirmed(selectedDate.coerceIn(minDate, maxDate)) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

// Converts the three instants to local dates in the system zone and shows a date picker for them.
@Composable
internal fun ReportRangeDatePickerDialog(
    initialInstant: Instant,
    minInstant: Instant,
    maxInstant: Instant,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onDateConfirmed: (LocalDate) -> Unit
) {
    // Each instant is converted in the device's current zone, so an instant close to midnight can
    // fall on different calendar days on devices set to different zones.
    val zone = ZoneId.systemDefault()
    LocalDatePickerDialog(
        initialInstant.atZone(zone).toLocalDate(),
        minInstant.atZone(zone).toLocalDate(),
        maxInstant.atZone(zone).toLocalDate(),
        isDark,
        onDismiss,
        onDateConfirmed
    )
}

// Dialog for picking a time of day with hour, minute and second wheels, clamped to the optional bounds.
@Composable
fun ReportTimeSecondsWheelDialog(
    initialTime: LocalTime,
    minTimeInclusive: LocalTime?,
    maxTimeInclusive: LocalTime?,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (LocalTime) -> Unit,
) {
    // Limited to the bounds once per change of the inputs and used to seed the three wheel
    // counters.
    val clampedInitial = remember(initialTime, minTimeInclusive, maxTimeInclusive) {
        clampTime(minTimeInclusive, maxTimeInclusive, initialTime)
    }

    // Remembered without keys, so these hold their first values across recompositions; the effect
    // below is what moves them when the inputs change.
    val hour = remember { mutableIntStateOf(clampedInitial.hour) }
    val minute = remember { mutableIntStateOf(clampedInitial.minute) }
    val second = remember { mutableIntStateOf(clampedInitial.second) }

    // Re-sync the wheels when the initial time or the bounds change.
    LaunchedEffect(initialTime, minTimeInclusive, maxTimeInclusive) {
        // Uses clampTime like the initial seeding, so the wheels never start outside the bounds.
        val nextClamped = clampTime(minTimeInclusive, maxTimeInclusive, initialTime)
        hour.intValue = nextClamped.hour
        minute.intValue = nextClamped.minute
        second.intValue = nextClamped.second
    }

    // Unlike the date dialog, this one keeps the platform's default width, and fillMaxWidth fills
    // only that width.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = Radius.dialogShape,
            color = DS.surface(isDark),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = t(TrKey.REPORT_TIME_TITLE),
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = t(TrKey.REPORT_TIME_HMS_HINT),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(modifier = Modifier.height(12.dp))
                HorizontalDivider(color = DS.border(isDark))
                Spacer(modifier = Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each wheel writes its own counter with no cross-check, so a time outside the
                    // bounds can be dialled in; it is only corrected when Done is pressed.
                    TimeWheelColumn(
                        label = t(TrKey.COMMON_HOUR_SHORT),
                        range = 0..23,
                        value = hour.intValue,
                        onSelect = { hour.intValue = it },
                        isDark = isDark,
                    )
                    TimeWheelColumn(
                        label = t(TrKey.COMMON_MINUTE_SHORT),
                        range = 0..59,
                        value = minute.intValue,
                        onSelect = { minute.intValue = it },
                        isDark = isDark,
                    )
                    TimeWheelColumn(
                        label = t(TrKey.COMMON_SECOND_SHORT),
                        range = 0..59,
                        value = second.intValue,
                        onSelect = { second.intValue = it },
                        isDark = isDark,
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_CANCEL),
                        onClick = onDismiss,
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                    // Done calls confirmTime with the live counters; Cancel leaves them unused.
                    PrimaryButton(
                        text = t(TrKey.COMMON_DONE),
                        onClick = {
                            confirmTime(
                                onConfirm = onConfirm,
                                hour = hour,
                                minute = minute,
                                second = second,
                                minTimeInclusive = minTimeInclusive,
                                maxTimeInclusive = maxTimeInclusive,
                            )
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

// A single scrolling wheel column that lists a range of numbers and
// highlights the selected value.
@Composable
private fun TimeWheelColumn(
    label: String,
    range: IntRange,
    value: Int,
    onSelect: (Int) -> Unit,
    isDark: Boolean,
) {
    // The starting index is the value's offset within the range, kept within the valid indices.
    // For example, value 30 on 0..59 gives index 30.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (value - range.first).coerceAtLeast(0).coerceAtMost(range.count() - 1)
    )
    // Runs on first composition and after every value change, including the user's own taps, so
    // the list jumps to keep the selection in view. It scrolls to two items before the selection;
    // value 30 scrolls to item 28, and values 0 and 1 both scroll to item 0.
    LaunchedEffect(value, range) {
        val idx = (value - range.first).coerceIn(0, range.count() - 1)
        listState.scrollToItem((idx - 2).coerceAtLeast(0))
    }
    Column(
        modifier = Modifier.width(76.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // The fixed 200 dp box is the wheel's viewport, fitting about five 40 dp rows.
        Box(
            modifier = Modifier
                .height(200.dp)
                .fillMaxWidth()
                .clip(Radius.cardShape)
                .background(DS.container(isDark)),
        ) {
            // The 72 dp padding at both ends lets the first and last values scroll in from the
            // edges instead of sitting flush against them.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 72.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Keys are the numbers themselves, so each row keeps a stable identity when the
                // range changes.
                items(range.count(), key = { range.first + it }) { i ->
                    val v = range.first + i
                    // Compared against the value passed in, so the highlight moves only after the
                    // parent's counter updates and recomposes this column.
                    val selected = v == value
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .clickable { onSelect(v) }
                            .then(
                                if (selected) {
                                    Modifier
                                        .background(DS.blue600.copy(alpha = if (isDark) 0.35f else 0.18f), Radius.chipShape)
                                } else {
                                    Modifier
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Pads to two digits to match clock display, so 5 shows as 05.
                        Text(
                            text = v.toString().padStart(2, '0'),
                            color = if (selected) DS.blue600 else DS.textPrimary(isDark),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

/** Clamps the time to the bounds; the lower is applied first, so the upper wins when they cross. */
private fun clampTime(minTimeInclusive: LocalTime?, maxTimeInclusive: LocalTime?, time: LocalTime): LocalTime {
    // Either bound may be null, and then that side is not checked. With min 09:00, max 08:00 and
    // time 07:00, the first check gives 09:00 and the second gives 08:00.
    var t = time
    if (minTimeInclusive != null && t.isBefore(minTimeInclusive)) t = minTimeInclusive
    if (maxTimeInclusive != null && t.isAfter(maxTimeInclusive)) t = maxTimeInclusive
    return t
}

/** The wheels' time, clamped to the bounds, goes to onConfirm. */
private fun confirmTime(
    onConfirm: (LocalTime) -> Unit,
    hour: MutableIntState,
    minute: MutableIntState,
    second: MutableIntState,
    minTimeInclusive: LocalTime?,
    maxTimeInclusive: LocalTime?,
) {
    // The wheels only offer 0..23 and 0..59 and the effect only writes clamped times, so
    // LocalTime.of always gets valid fields. The result is then clamped before it reaches the
    // caller.
    onConfirm(clampTime(minTimeInclusive, maxTimeInclusive, LocalTime.of(hour.intValue, minute.intValue, second.intValue)))
}
