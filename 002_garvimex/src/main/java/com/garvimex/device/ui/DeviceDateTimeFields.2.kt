/*
 * A composable row holds a masked date field and a masked time field, and top-level helpers
 * convert between Instant, LocalDate, LocalTime and the field strings. The parent owns the date
 * and time strings. Each field keeps a local TextFieldValue rebuilt from them, and every edit
 * passes through a mask formatter before the result goes back up through onDateChange or
 * onTimeChange. Helpers that take an Instant treat a non-positive epoch second as "no value".
 * bumpPastScheduleDateFields reuses parseDeviceDateToLocalDate to move stale start and stop fields
 * to today.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.canonicalizeTimeHmsInput
import com.garvimex.common.dateString
import com.garvimex.common.dateTimeString
import com.garvimex.common.formatTimeHmsMaskInputOrCanonical
import com.garvimex.common.localeRU
import com.garvimex.common.parseDateTimeFlexible
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.common.parseTimeHmsFlexible
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Поля «Дата» и «Время»: текстовая маска
 * ([com.garvimex.common.formatTimeHmsMaskInputOrCanonical] / дата [formatDateMaskInput]), плюс иконка календаря / часов.
 */
@Composable
fun DeviceDateTimeInputRow(
    label: String,
    dateValue: String,
    timeValue: String,
    onDateChange: (String) -> Unit,
    onTimeChange: (String) -> Unit,
    onOpenDatePicker: () -> Unit,
    onOpenTimePicker: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Keyed on dateValue, so a new incoming string from the parent recreates the state with the
    // caret at the end.
    val dateFieldState = remember(dateValue) {
        mutableStateOf(TextFieldValue(dateValue, selection = TextRange(dateValue.length)))
    }
    val timeFieldState = remember(timeValue) {
        // The time is passed through the mask formatter with an empty previous value, so the text
        // shown can differ from the raw timeValue.
        val formatted = formatTimeHmsMaskInputOrCanonical(timeValue, "")
        mutableStateOf(TextFieldValue(formatted, selection = TextRange(formatted.length)))
    }
    LaunchedEffect(dateValue) {
        if (dateFieldState.value.text != dateValue) {
            dateFieldState.value = TextFieldValue(dateValue, selection = TextRange(dateValue.length))
        }
    }
    LaunchedEffect(timeValue) {
        // The comparison uses the formatted form, not raw timeValue, so an incoming value that
        // formats to the current text does not reset the field or move the caret.
        val formatted = formatTimeHmsMaskInputOrCanonical(timeValue, "")
        if (timeFieldState.value.text != formatted) {
            timeFieldState.value = TextFieldValue(formatted, selection = TextRange(formatted.length))
        }
    }
    val spacing = 6.dp
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = label + " (" + t(TrKey.COMMON_DATETIME_FIELD_HINT) + ")",
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.CenterVertically) {
            DsCompactOutlinedField(
                value = dateFieldState.value,
                onValueChange = { newValue ->
                    if (enabled) {
                        // The previous text is passed so the formatter can tell deletion from
                        // typing. The selection is always forced to the end, so an edit in the
                        // middle of the text moves the caret to the end.
                        val next = formatDateMaskInput(newValue.text, dateFieldState.value.text)
                        dateFieldState.value = TextFieldValue(next, selection = TextRange(next.length))
                        // The parent receives the masked string, not a parsed date, so partial
                        // input such as "12.0" reaches the caller.
                        onDateChange(next)
                    }
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                placeholder = t(TrKey.COMMON_DATE_PLACEHOLDER),
                singleLine = true,
                isReadOnly = !enabled,
                textStyle = MaterialTheme.typography.bodySmall,
                trailingIcon = if (enabled) {
                    {
                        // Opening a picker is left to the parent. The icon is built only when
                        // enabled, and a disabled field gets a null trailing icon.
                        IconButton(onClick = onOpenDatePicker, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Default.CalendarMonth, null, Modifier.size(18.dp))
                        }
                    }
                } else {
                    null
                },
            )
            DsCompactOutlinedField(
                value = timeFieldState.value,
                onValueChange = { newValue ->
                    if (enabled) {
                        // This works the same way as the date field, except the mask and the
                        // canonical form come from the shared time helper.
                        val next = formatTimeHmsMaskInputOrCanonical(newValue.text, timeFieldState.value.text)
                        timeFieldState.value = TextFieldValue(next, selection = TextRange(next.length))
                        onTimeChange(next)
                    }
                },
                isDark = isDark,
                placeholder = t(TrKey.COMMON_TIME_PLACEHOLDER),
                singleLine = true,
                isReadOnly = !enabled,
                modifier = Modifier
                    .widthIn(min = 112.dp, max = 148.dp)
                    .onFocusChanged { focusState ->
                        if (!enabled || focusState.isFocused) return@onFocusChanged
                        // This runs only when the enabled field loses focus. Canonicalization
                        // needs at least six digits, so shorter partial times are left as typed.
                        // The parent is notified only if canonicalization actually changes the
                        // text.
                        val raw = timeFieldState.value.text
                        val digitCount = raw.filter { it.isDigit() }.length
                        if (digitCount < 6) return@onFocusChanged
                        val canon = canonicalizeTimeHmsInput(raw)
                        if (canon != raw) {
                            timeFieldState.value = TextFieldValue(canon, selection = TextRange(canon.length))
                            onTimeChange(canon)
                        }
                    },
                textStyle = MaterialTheme.typography.bodySmall,
                trailingIcon = if (enabled) {
                    {
                        IconButton(onClick = onOpenTimePicker, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Default.AccessTime, null, Modifier.size(18.dp))
                        }
                    }
                } else {
                    null
                },
            )
        }
    }
}

/** Дата+время для отображения; для неположительного момента — прочерк. */
fun deviceFmtDateTime(instant: Instant): String = if (instant.epochSecond <= 0L) "—" else dateTimeString(instant)

/** Только дата (часть без времени); для неположительного момента — прочерк. */
fun deviceFmtDate(instant: Instant): String = if (instant.epochSecond <= 0L) "—" else dateString(instant)

fun deviceParseDateTime(s: String): Instant? = parseDateTimeFlexible(s)

/** Только дата: момент начала дня (00:00:00). */
fun deviceParseDateOnly(date: String): Instant? = parseDateTimeForDeviceFields(date, "00:00:00")

/**
 * The date string is parsed with a midnight time, and the resulting instant is then read in the
 * given zone. The result is null when parsing fails.
 */
fun parseDeviceDateToLocalDate(date: String, zone: ZoneId): LocalDate? =
    parseDateTimeForDeviceFields(date, "00:00:00")?.let { it.atZone(zone).toLocalDate() }

fun parseInputTimeHms(s: String): LocalTime? = parseTimeHmsFlexible(s)

/**
 * The pattern is a 24-hour clock with seconds, the same shape the time field and fmtInputTime
 * produce.
 */
fun fmtInputTimeFromLocalTime(t: LocalTime): String = t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))

/** Маска dd.MM.yyyy с авто-точками. */
fun formatDateMaskInput(input: String, previous: String): String {
    // Every non-digit is discarded and at most eight digits are kept (two for day, two for month,
    // four for year), so pasted separators are rebuilt by the mask.
    val digits = input.filter { it.isDigit() }.take(8)
    // Deletion is detected only by the input being shorter than the previous text.
    val deleting = input.length < previous.length
    val part1 = digits.take(2)
    val part2 = digits.drop(2).take(2)
    val part3 = digits.drop(4).take(4)
    return buildString {
        append(part1)
        // A dot is added after the day once more than two digits exist, or at exactly two while
        // typing. For example, previous "1" and input "12" give "12.". Previous "12." and input
        // "12" (backspace) give "12" without a dot, so the dot can be deleted.
        if (digits.length > 2 || (!deleting && digits.length == 2)) {
            append('.')
            append(part2)
        }
        // The same rule applies at four digits: typing from "12.0" to "12.03" gives "12.03.", and
        // backspacing "12.03." leaves "12.03".
        if (digits.length > 4 || (!deleting && digits.length == 4)) {
            append('.')
            append(part3)
        }
    }
}

/**
 * The system default zone is used, not a caller-supplied one. A non-positive instant gives an
 * empty string instead of the dash used for display.
 */
fun fmtInputDate(instant: Instant): String =
    if (instant.epochSecond <= 0L) "" else DateTimeFormatter.ofPattern("dd.MM.yyyy", localeRU).withZone(ZoneId.systemDefault()).format(instant)

fun fmtInputTime(instant: Instant): String =
    if (instant.epochSecond <= 0L) "" else DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(instant)

/**
 * Даты старта и стопа в прошлом (или нераспознанные) заменяются сегодняшней, пустое время — текущим (HH:mm:ss).
 * Если дата стопа раньше даты старта, она приравнивается к дате старта.
 */
fun bumpPastScheduleDateFields(
    alarmDate: String,
    alarmTime: String,
    stopDate: String,
    stopTime: String,
    zone: ZoneId = ZoneId.systemDefault(),
    now: Instant = Instant.now(),
): Pair<Pair<String, String>, Pair<String, String>> {
    // The zone and current moment are taken as parameters, and today and the current time string
    // are derived once here, so both fields are compared against the same "now".
    val zdt = now.atZone(zone)
    val today = zdt.toLocalDate()
    val todayStr = today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", localeRU))
    val nowTimeStr = zdt.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

    fun bumpPastPast(date: String, time: String): Pair<String, String> {
        val ld = parseDeviceDateToLocalDate(date, zone)
        // Dates that fail to parse or fall before today are replaced, while today and future dates
        // keep their typed text. The time is replaced only when blank, so a past time on today is
        // kept.
        val shouldReplaceDate = ld == null || ld.isBefore(today)
        val outDate = if (shouldReplaceDate) todayStr else date
        val outTime = time.ifBlank { nowTimeStr }
        return outDate to outTime
    }

    val (nad, nat) = bumpPastPast(alarmDate, alarmTime)
    // This is a var because the stop date may be overwritten by the ordering check below.
    var (nsd, nst) = bumpPastPast(stopDate, stopTime)

    // The bumped dates are parsed again and fall back to today. For example, start "20.06.2030"
    // and stop "10.06.2030" make the stop date "20.06.2030", while the stop time stays unchanged.
    val sLd = parseDeviceDateToLocalDate(nad, zone) ?: today
    val eLd = parseDeviceDateToLocalDate(nsd, zone) ?: today
    if (eLd.isBefore(sLd)) {
        nsd = nad
    }

    // The first pair is the start (date, time) and the second pair is the stop (date, time).
    return (nad to nat) to (nsd to nst)
}

/**
 * Integer division truncates toward zero, so 90 gives "1 min" and 7199 gives "1 h". Any value
 * under 60, including a negative one, is printed as plain seconds.
 */
fun devicePeriodStr(seconds: Int, lang: AppLanguage): String = when {
    seconds < 60 -> "${seconds} ${if (lang == AppLanguage.RU) "с" else "s"}"
    seconds < 3600 -> "${seconds / 60} ${if (lang == AppLanguage.RU) "мин" else "min"}"
    else -> "${seconds / 3600} ${if (lang == AppLanguage.RU) "ч" else "h"}"
}
