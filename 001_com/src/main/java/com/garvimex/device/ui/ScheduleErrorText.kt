package com.garvimex.device.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS

/**
 * Recording schedule error (timed start/stop) under the fields or in a dialog. With `null` nothing is
 * drawn.
 */
@Composable
internal fun ScheduleErrorText(error: TrKey?, isDark: Boolean) {
    if (error == null) return
    Text(
        text = t(error),
        color = DS.dangerFg(isDark),
        style = MaterialTheme.typography.bodySmall,
    )
}
