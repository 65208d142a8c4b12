/*
 * Lists a fixed set of date format presets and maps a stored pattern pair back to the preset that
 * uses exactly those two patterns. Each preset has a distinct date-time pattern, so at most one
 * entry can match.
 */
package com.garvimex.common

object DateFormatPresets {
    /**
     * Several presets share a date pattern, such as eu_dot_full and eu_dot_short with
     * "dd.MM.yyyy". Because of this, match must compare both patterns and not the date half alone.
     */
    val all: List<DateFormatPreset> = listOf(
        DateFormatPreset(
            id = "eu_dot_full",
            dateTimePattern = "dd.MM.yyyy HH:mm:ss",
            datePattern = "dd.MM.yyyy",
        ),
        DateFormatPreset(
            id = "eu_dot_short",
            dateTimePattern = "dd.MM.yyyy HH:mm",
            datePattern = "dd.MM.yyyy",
        ),
        DateFormatPreset(
            id = "iso_full",
            dateTimePattern = "yyyy-MM-dd HH:mm:ss",
            datePattern = "yyyy-MM-dd",
        ),
        DateFormatPreset(
            id = "iso_short",
            dateTimePattern = "yyyy-MM-dd HH:mm",
            datePattern = "yyyy-MM-dd",
        ),
        DateFormatPreset(
            id = "eu_slash_full",
            dateTimePattern = "dd/MM/yyyy HH:mm:ss",
            datePattern = "dd/MM/yyyy",
        ),
        DateFormatPreset(
            id = "us_slash_full",
            dateTimePattern = "MM/dd/yyyy HH:mm:ss",
            datePattern = "MM/dd/yyyy",
        ),
        DateFormatPreset(
            id = "us_12h",
            dateTimePattern = "MM/dd/yyyy hh:mm:ss a",
            datePattern = "MM/dd/yyyy",
        ),
        DateFormatPreset(
            id = "eu_readable",
            dateTimePattern = "d MMM yyyy, HH:mm",
            datePattern = "d MMM yyyy",
        ),
    )

    fun match(dateTimePattern: String, datePattern: String): DateFormatPreset? =
        all.firstOrNull {
            // Only the inputs are trimmed, and the comparison is case-sensitive. For example, "
            // yyyy-MM-dd HH:mm " with "yyyy-MM-dd" gives iso_short, while "YYYY-MM-dd HH:mm" gives
            // null.
            it.dateTimePattern == dateTimePattern.trim() && it.datePattern == datePattern.trim()
        }
}
