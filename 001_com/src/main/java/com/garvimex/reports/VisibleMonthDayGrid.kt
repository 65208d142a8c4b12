package com.garvimex.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

/**
 * A 6×7 month day grid starting on Monday. Neighbouring days that fill the weeks are shown too; days outside
 * [minDate]..[maxDate] are pale and not clickable. [onDayClick] gets the day and whether
 * it lies in [month].
 */
@Composable
fun VisibleMonthDayGrid(
    month: YearMonth,
    selected: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    onDayClick: (LocalDate?, Boolean) -> Unit,
) {
    // The grid starts on the Monday on or before the 1st; six weeks cover any month.
    val gridStart = remember(month) {
        month.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    }
    val primary = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    Column(modifier = Modifier.fillMaxWidth()) {
        repeat(6) { week ->
            Row(modifier = Modifier.fillMaxWidth()) {
                repeat(7) { day ->
                    val date = gridStart.plusDays((week * 7 + day).toLong())
                    val inMonth = YearMonth.from(date) == month
                    val enabled = !date.isBefore(minDate) && !date.isAfter(maxDate)
                    val isSelected = date == selected
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .then(if (enabled) Modifier.clickable { onDayClick(date, inMonth) } else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .then(if (isSelected) Modifier.background(primary, CircleShape) else Modifier),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = date.dayOfMonth.toString(),
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                color = when {
                                    isSelected -> Color.White
                                    !enabled -> onSurface.copy(alpha = 0.3f)
                                    !inMonth -> onSurface.copy(alpha = 0.55f)
                                    else -> onSurface
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
