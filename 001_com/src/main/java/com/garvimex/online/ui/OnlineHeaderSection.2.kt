package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import org.jetbrains.compose.resources.painterResource

// Online session banner: picks a message, accent colour and finalize option from the
// monitoring phase, then draws the banner with its icon, text and optional finalize button.
@Composable
internal fun OnlineSessionBanner(
    phase: OnlineMonitoringPhase,
    pointCount: Int,
    deviceOn: Boolean,
    isDark: Boolean,
    onFinalizeSession: () -> Unit,
) {
    // Idle, Active, StoppedSaved and every phase not listed below return before anything is drawn,
    // so the banner takes no space in those phases.
    val (message, showFinalize, accent) = when (phase) {
        OnlineMonitoringPhase.Idle,
        OnlineMonitoringPhase.Active,
        OnlineMonitoringPhase.StoppedSaved,
        -> return

        // With the device on, the session counts as open: amber accent and a finalize button. With
        // it off, only the buffered point count is shown, muted and without the button.
        OnlineMonitoringPhase.PausedOpenSession ->
            if (deviceOn) {
                Triple(
                    t(TrKey.ONLINE_BANNER_OPEN_SESSION, pointCount),
                    true,
                    DS.warningAmber,
                )
            } else {
                Triple(
                    t(TrKey.ONLINE_BANNER_STOPPED_BUFFER, pointCount),
                    false,
                    DS.textMuted(isDark),
                )
            }

        // Handled the same way as PausedOpenSession.
        OnlineMonitoringPhase.StoppedWithBuffer ->
            if (deviceOn) {
                Triple(
                    t(TrKey.ONLINE_BANNER_OPEN_SESSION, pointCount),
                    true,
                    DS.warningAmber,
                )
            } else {
                Triple(
                    t(TrKey.ONLINE_BANNER_STOPPED_BUFFER, pointCount),
                    false,
                    DS.textMuted(isDark),
                )
            }

        else -> return
    }
    // The accent is tinted to 18% alpha on dark themes and 12% on light, with a 35% border. Clip
    // comes before background so the fill follows the rounded control shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.controlShape)
            .background(accent.copy(alpha = if (isDark) 0.18f else 0.12f))
            .border(1.dp, accent.copy(alpha = 0.35f), Radius.controlShape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative because the message text carries the meaning.
        Icon(
            painter = painterResource(Res.drawable.ic_alert_triangle),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
        // The weight makes the message fill the remaining width, keeping the optional button at
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = DS.textPrimary(isDark),
                lineHeight = 18.sp,
            )
        }
        if (showFinalize) {
            TextButton(onClick = onFinalizeSession) {
                Text(
                    t(TrKey.ONLINE_ACTION_FINALIZE_SESSION),
                    style = MaterialTheme.typography.labelMedium,
                    color = accent,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
