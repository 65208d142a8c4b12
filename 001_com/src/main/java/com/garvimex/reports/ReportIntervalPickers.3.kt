package com.garvimex.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import java.time.LocalTime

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
    // Recomputed whenever the initial time or either bound changes. A null bound is passed through
    // to clampTime as it is.
    val clampedInitial = remember(initialTime, minTimeInclusive, maxTimeInclusive) {
        clampTime(minTimeInclusive, maxTimeInclusive, initialTime)
    }

    // These holders are seeded once and are not keyed, so later changes to the inputs reach the
    // wheels only through the effect below.
    val hour = remember { mutableIntStateOf(clampedInitial.hour) }
    val minute = remember { mutableIntStateOf(clampedInitial.minute) }
    val second = remember { mutableIntStateOf(clampedInitial.second) }

    // Re-sync the wheels when the initial time or the bounds change.
    LaunchedEffect(initialTime, minTimeInclusive, maxTimeInclusive) {
        // The effect also runs on first composition. At that point it writes back the same values
        // the holders were seeded with.
        val nextClamped = clampTime(minTimeInclusive, maxTimeInclusive, initialTime)
        hour.intValue = nextClamped.hour
        minute.intValue = nextClamped.minute
        second.intValue = nextClamped.second
    }

    // A back press or outside tap calls onDismiss without onConfirm, so the wheel selection is
    // dropped.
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
                    // Each wheel offers its full range whatever the bounds are, so the chosen time
                    // can fall outside them. For that reason the bounds are passed on to
                    // confirmTime.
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
                    // Cancel shares onDismiss with the dialog's own dismiss request, so the caller
                    // cannot tell the two apart.
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_CANCEL),
                        onClick = onDismiss,
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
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
