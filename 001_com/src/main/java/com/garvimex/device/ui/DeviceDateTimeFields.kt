/*
 * Formats and parses the dd.MM.yyyy and HH:mm:ss strings used by device date-time inputs, and lays
 * out a date field beside a time field. It also moves scheduler start and stop dates that fall in
 * the past. An Instant whose epochSecond is 0 or less counts as unset: display formatters show a
 * dash and input formatters return an empty string. Parsing goes through the com.garvimex.common
 * helpers. A date-only string is parsed by adding a midnight time, then turned into a LocalDate in
 * a given zone. bumpPastScheduleDateFields uses that conversion to compare each date with today.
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
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.ui.fields.DateTimeInputMask
import com.garvimex.ui.fields.SegmentedDateTimeField

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Общие helpers для устройств: маски полей, формат dd.MM.yyyy, сдвиг прошлых дат в списке планировщика. */
internal fun deviceFmtDateTime(instant: Instant): String =
    if (instant.epochSecond <= 0L) "—" else com.garvimex.common.dateTimeString(instant)

internal fun deviceFmtDate(instant: Instant): String =
    if (instant.epochSecond <= 0L) "—" else com.garvimex.common.dateString(instant)

internal fun deviceParseDateTime(s: String): Instant? =
    com.garvimex.common.parseDateTimeFlexible(s)

/**
 * Adds midnight so the common date-time parser can read a bare date. Null means the text was not
 * recognised, and callers pass that null on.
 */
internal fun deviceParseDateOnly(date: String): Instant? =
    com.garvimex.common.parseManualDateTime("$date 00:00:00")

/**
 * The calendar day is read from the parsed instant in the given zone. Returns null when the date
 * text does not parse.
 */
internal fun parseDeviceDateToLocalDate(date: String, zone: ZoneId): LocalDate? {
    val instant = deviceParseDateOnly(date) ?: return null
    return instant.atZone(zone).toLocalDate()
}

internal fun parseInputTimeHms(s: String): LocalTime? = com.garvimex.common.parseTimeHmsFlexible(s)

internal fun fmtInputTimeFromLocalTime(t: LocalTime): String =
    t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))

/**
 * When disabled, both fields become read-only and lose their icon buttons, but onOpenPicker is
 * still passed to them. Error keys are translated with t before being shown under each field.
 */
@Composable
internal fun DeviceDateTimeInputRow(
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
    dateError: TrKey? = null,
    timeError: TrKey? = null,
) {
    Column(modifier = modifier) {
        Text(
            text = "$label (${t(TrKey.COMMON_DATETIME_FIELD_HINT)})",
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The date field takes all width left by weight(1f), while the time field is held
            // between 112 and 148 dp.
            SegmentedDateTimeField(
                value = dateValue,
                onValueChange = onDateChange,
                mask = DateTimeInputMask.Date,
                isDark = isDark,
                modifier = Modifier.weight(1f),
                readOnly = !enabled,
                validationMessage = dateError?.let { t(it) },
                onOpenPicker = onOpenDatePicker,
                trailingIcon = if (enabled) {
                    {
                        IconButton(
                            onClick = onOpenDatePicker,
                            modifier = Modifier.size(28.dp),
                        ) {
                            Icon(
                                Icons.Default.CalendarToday,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                            )
                        }
                    }
                } else null,
            )
            SegmentedDateTimeField(
                value = timeValue,
                onValueChange = onTimeChange,
                mask = DateTimeInputMask.Time,
                isDark = isDark,
                modifier = Modifier.widthIn(min = 112.dp, max = 148.dp),
                readOnly = !enabled,
                validationMessage = timeError?.let { t(it) },
                onOpenPicker = onOpenTimePicker,
                trailingIcon = if (enabled) {
                    {
                        IconButton(
                            onClick = onOpenTimePicker,
                            modifier = Modifier.size(28.dp),
                        ) {
                            Icon(
                                Icons.Default.Schedule,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                            )
                        }
                    }
                } else null,
            )
        }
    }
}

/**
 * Unlike deviceFmtDate, this returns an empty string for an unset instant, so the input starts
 * blank. It formats in the system default zone.
 */
internal fun fmtInputDate(instant: Instant): String =
    if (instant.epochSecond <= 0L) ""
    else DateTimeFormatter.ofPattern("dd.MM.yyyy", com.garvimex.common.localeRU)
        .withZone(ZoneId.systemDefault())
        .format(instant)

internal fun fmtInputTime(instant: Instant): String =
    if (instant.epochSecond <= 0L) ""
    else DateTimeFormatter.ofPattern("HH:mm:ss")
        .withZone(ZoneId.systemDefault())
        .format(instant)

/**
 * Даты раньше сегодняшней в [zone] (или нераспознанные) заменяются сегодняшней, пустое время — текущим;
 * дата остановки не раньше даты сигнала.
 */
internal fun bumpPastScheduleDateFields(
    alarmDate: String,
    alarmTime: String,
    stopDate: String,
    stopTime: String,
    zone: ZoneId = ZoneId.systemDefault(),
    now: Instant = Instant.now(),
): Pair<Pair<String, String>, Pair<String, String>> {
    // today and the current time are computed once, so all four fields are checked against the
    // same moment.
    val zoned = now.atZone(zone)
    val today = zoned.toLocalDate()
    val todayStr = today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", com.garvimex.common.localeRU))
    val nowTimeStr = zoned.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

    fun bumpDate(date: String, time: String): Pair<String, String> {
        val ld = parseDeviceDateToLocalDate(date, zone)
        // A date before today, or text that does not parse, becomes todayStr. Today or a later
        // date is kept exactly as typed.
        val outDate = if (ld == null || ld.isBefore(today)) todayStr else date
        // Only a blank time is replaced with the current time. A typed time is kept even if that
        // moment has already passed today.
        val outTime = time.ifBlank { nowTimeStr }
        return outDate to outTime
    }

    val (aD, aT) = bumpDate(alarmDate, alarmTime)
    var (sD, sT) = bumpDate(stopDate, stopTime)
    // After bumpDate, each date is either todayStr or text that parsed before. The fallback to
    // today only guards this second parse.
    val startLd = parseDeviceDateToLocalDate(aD, zone) ?: today
    val stopLd = parseDeviceDateToLocalDate(sD, zone) ?: today
    // Only the date is copied, so the stop day matches the alarm day. Both times stay as they
    // were.
    if (stopLd.isBefore(startLd)) {
        sD = aD
    }
    return (aD to aT) to (sD to sT)
}

/**
 * Picks the largest whole unit. For example, 7200 gives "2 h", 120 gives "2 min", 90 gives "90 s"
 * and 0 gives "0 s". Any language other than RU gets the English units.
 */
internal fun devicePeriodStr(seconds: Int, lang: com.garvimex.common.AppLanguage): String {
    val s = if (lang == com.garvimex.common.AppLanguage.RU) "с" else "s"
    val m = if (lang == com.garvimex.common.AppLanguage.RU) "мин" else "min"
    val h = if (lang == com.garvimex.common.AppLanguage.RU) "ч" else "h"
    return when {
        seconds >= 3600 && seconds % 3600 == 0 -> "${seconds / 3600} $h"
        seconds >= 60 && seconds % 60 == 0 -> "${seconds / 60} $m"
        else -> "$seconds $s"
    }
}

/** Маска dd.MM.yyyy с авто-точками. */
internal fun formatDateMaskInput(input: String, previous: String): String {
    // Non-digits, including typed dots, are dropped. At most 8 digits are kept: day, month and
    // four-digit year.
    val digits = input.filter { it.isDigit() }.take(8)
    // A shorter string than the previous value is taken as a deletion.
    val deleting = input.length < previous.length
    val dayDigits = digits.take(2)
    val monthDigits = digits.drop(2).take(2)
    val yearDigits = digits.drop(4).take(4)
    return buildString {
        append(dayDigits)
        // The dot is added as soon as two digits exist, except while deleting, so backspace can
        // remove it. For example, typing "12" gives "12." and "123" gives "12.3", but deleting
        // from "12." gives "12".
        if (digits.length > 2 || (!deleting && digits.length == 2)) {
            append('.')
            append(monthDigits)
        }
        // Same rule for the second dot: "1203" typed gives "12.03.", while a deletion that leaves
        // four digits gives "12.03".
        if (digits.length > 4 || (!deleting && digits.length == 4)) {
            append('.')
            append(yearDigits)
        }
    }
}
