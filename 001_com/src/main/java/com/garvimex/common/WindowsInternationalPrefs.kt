/*
 * Holds a locale together with date and time pattern strings.
 */
package com.garvimex.common

import java.util.Locale

private data class WindowsInternationalPrefs(
    val locale: Locale,
    val datePattern: String,
    val timePattern: String,
)
