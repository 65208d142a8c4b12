package com.garvimex.common

/**
 * Date/time pattern preset.
 */
data class DateFormatPreset(
    val id: String,
    /** Full pattern for date+time strings. */
    val dateTimePattern: String,
    /** Date-only pattern. */
    val datePattern: String,
)
