package com.garvimex.reports

import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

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
    // Read once so all three instants convert in the same zone; an instant near midnight can fall
    // on a different date elsewhere.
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
