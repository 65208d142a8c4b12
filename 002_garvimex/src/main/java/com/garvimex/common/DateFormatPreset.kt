/*
 * Holds one pair of date-time and date-only format patterns under an id.
 */
package com.garvimex.common

data class DateFormatPreset(
    val id: String,
    val dateTimePattern: String,
    val datePattern: String,
)
