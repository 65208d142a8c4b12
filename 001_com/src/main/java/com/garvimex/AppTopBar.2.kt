/*
 * Two stateless Compose pieces for a top bar: a full-width banner with localized demo-mode text
 * and an exit button, and a small amber pill with a dot beside a caller-supplied label. Both take
 * a fixed design colour and use it at full strength for text and a low alpha for the background,
 * with the alpha chosen by isDark. The caller decides when either is shown and what exit does.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

// Full-width banner shown in training demo mode, with an exit button.
@Composable
private fun TrainingDemoTopBarBanner(
    isDark: Boolean,
    onExit: () -> Unit,
) {
    // The tint is blue600 at 22% alpha in dark theme and 10% in light. Background comes before
    // padding, so the tint also fills the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DS.blue600.copy(alpha = if (isDark) 0.22f else 0.10f))
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the width the button leaves free. This keeps the button at the
        // end, and a long translation wraps instead of crowding it out.
        Text(
            text = t(TrKey.TRAINING_DEMO_BANNER),
            style = MaterialTheme.typography.labelMedium,
            color = DS.blue600,
            modifier = Modifier.weight(1f),
        )
        // The callback is passed straight through. The banner has no state, so hiding it after
        // exit is up to the caller.
        TextButton(onClick = onExit) {
            Text(t(TrKey.COMMON_EXIT))
        }
    }
}

// Pill-shaped badge with a dot, indicating that the device is recording.
@Composable
private fun DeviceRecordingBadge(label: String, isDark: Boolean) {
    val fg = DS.warningAmber
    // The background is the same amber as the foreground at 20% alpha (dark) or 14% (light). The
    // dot and label stay solid amber on a faint pill of the same hue.
    val bg = fg.copy(alpha = if (isDark) 0.20f else 0.14f)
    Row(
        modifier = Modifier
            .background(bg, Radius.pillShape)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping to a circle before background makes the 7dp fill round instead of square.
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(fg),
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = fg,
            fontWeight = FontWeight.Medium,
        )
    }
}
