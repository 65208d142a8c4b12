package com.garvimex.common

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

/** Russian locale for date formats. */
val localeRU: Locale = Locale.forLanguageTag("ru-RU")

/**
 * Manual date and time input format: dd.MM.yyyy HH:mm:ss.
 * The resolver is strict, so a date such as 31.02.2024 does not parse.
 */
val manualDateTimeFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm:ss", localeRU).withResolverStyle(ResolverStyle.STRICT)

/** Date of the device fields: dd.MM.yyyy, also strict. */
private val deviceDateFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.uuuu", localeRU).withResolverStyle(ResolverStyle.STRICT)

private val timeHmsFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

/** The preset dates are shown in: the one chosen in Settings → Date/Time. */
private val displayPreset: DateFormatPreset
    get() = DisplayUnitsPrefs.dateFormatPreset()

// Every date is shown and parsed in the system time zone.
private fun formatInSystemZone(pattern: String, instant: Instant): String =
    DateTimeFormatter.ofPattern(pattern, localeRU).withZone(ZoneId.systemDefault()).format(instant)

private fun LocalDateTime.toSystemInstant(): Instant = atZone(ZoneId.systemDefault()).toInstant()

/** Date and time in the display preset. */
fun dateTimeString(instant: Instant): String = formatInSystemZone(displayPreset.dateTimePattern, instant)

@JvmName("dateTimeStringOf")
fun Instant.dateTimeString(): String = dateTimeString(this)

/** Date and time always with seconds, as manual input (dd.MM.yyyy HH:mm:ss). */
fun fullDateTimeString(instant: Instant): String =
    manualDateTimeFormat.withZone(ZoneId.systemDefault()).format(instant)

@JvmName("fullDateTimeStringOf")
fun Instant.fullDateTimeString(): String = fullDateTimeString(this)

/** Date only, in the display preset. */
fun dateString(instant: Instant): String = formatInSystemZone(displayPreset.datePattern, instant)

/** Strict parse of manual input dd.MM.yyyy HH:mm:ss; the text is not trimmed. */
fun parseManualDateTime(text: String): Instant? =
    runCatching { LocalDateTime.parse(text, manualDateTimeFormat).toSystemInstant() }.getOrNull()

/**
 * The device's "Date" (dd.MM.yyyy) and "Time" (see [parseTimeHmsFlexible]) fields as one
 * instant; null when either does not parse.
 */
fun parseDateTimeForDeviceFields(date: String, time: String): Instant? {
    val d = runCatching { LocalDate.parse(date.trim(), deviceDateFormat) }.getOrNull() ?: return null
    val t = parseTimeHmsFlexible(time) ?: return null
    return LocalDateTime.of(d, t).toSystemInstant()
}

/**
 * Parses a date/time in any known form: manual input, the preset formats (date and time, then
 * date only as the start of the day) and ISO-8601. Blank or unknown text gives null.
 */
fun parseDateTimeFlexible(s: String): Instant? {
    val text = s.trim()
    if (text.isEmpty()) return null
    parseManualDateTime(text)?.let { return it }
    // Presets are tried in list order, so dd/MM/yyyy wins over MM/dd/yyyy for ambiguous text.
    for (preset in DateFormatPresets.all) {
        runCatching {
            LocalDateTime.parse(text, DateTimeFormatter.ofPattern(preset.dateTimePattern, localeRU)).toSystemInstant()
        }.getOrNull()?.let { return it }
    }
    for (preset in DateFormatPresets.all) {
        runCatching {
            LocalDate.parse(text, DateTimeFormatter.ofPattern(preset.datePattern, localeRU)).atStartOfDay().toSystemInstant()
        }.getOrNull()?.let { return it }
    }
    runCatching { Instant.parse(text) }.getOrNull()?.let { return it }
    runCatching { LocalDateTime.parse(text).toSystemInstant() }.getOrNull()?.let { return it }
    return runCatching { LocalDate.parse(text).atStartOfDay().toSystemInstant() }.getOrNull()
}

/**
 * Time as H:m:s or H:m (seconds 0), or digits only HHmmss or HHmm; surrounding spaces are
 * ignored. Out of range (e.g. 24:00:00) gives null.
 */
fun parseTimeHmsFlexible(s: String): LocalTime? {
    val text = s.trim()
    if (text.isEmpty()) return null
    val parts: List<String> = when {
        text.contains(':') -> text.split(':')
        text.all { it.isDigit() } && (text.length == 6 || text.length == 4) -> text.chunked(2)
        else -> return null
    }
    if (parts.size !in 2..3) return null
    if (parts.any { it.isEmpty() || it.length > 2 || !it.all(Char::isDigit) }) return null
    val h = parts[0].toInt()
    val m = parts[1].toInt()
    val sec = parts.getOrNull(2)?.toInt() ?: 0
    return runCatching { LocalTime.of(h, m, sec) }.getOrNull()
}

/** Brings a time to HH:mm:ss; text that does not parse is returned as is. */
fun canonicalizeTimeHmsInput(raw: String): String =
    parseTimeHmsFlexible(raw)?.format(timeHmsFormat) ?: raw

// True for text the mask itself could have produced: every part but the last has two digits.
private val timeHmsMaskPrefix = Regex("""\d{0,2}|\d{2}:\d{0,2}|\d{2}:\d{2}:\d{0,2}""")

/**
 * HH:mm:ss mask with automatic colons. A full time in another form (e.g. "9:5:7" or "9:05") is
 * brought to HH:mm:ss at once (except while deleting); [previous] is the field's previous text,
 * which tells deletion apart.
 */
fun formatTimeHmsMaskInputOrCanonical(input: String, previous: String): String {
    val deleting = input.length < previous.length
    // While deleting, the text only goes through the mask, so backspace never reformats it.
    if (!deleting && !timeHmsMaskPrefix.matches(input)) {
        parseTimeHmsFlexible(input)?.let { return it.format(timeHmsFormat) }
    }
    // At most 6 digits (HHmmss) are kept; other characters are dropped.
    val digits = input.filter { it.isDigit() }.take(6)
    return buildString {
        append(digits.take(2))
        // A colon is added after a full pair only while typing, so backspace can remove it.
        if (digits.length > 2 || (!deleting && digits.length == 2)) {
            append(':')
            append(digits.drop(2).take(2))
        }
        if (digits.length > 4 || (!deleting && digits.length == 4)) {
            append(':')
            append(digits.drop(4).take(2))
        }
    }
}
