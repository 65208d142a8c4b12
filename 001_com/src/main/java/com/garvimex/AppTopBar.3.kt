/*
 * Renders a pill-shaped connection status badge. It picks one connection kind from three flags,
 * looks up that kind's background, text and dot colors from the theme for light or dark mode, and
 * shows a colored dot beside a translated label.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DsConnectionKind
import com.garvimex.theme.DsConnectionTheme
import com.garvimex.theme.Radius

@Composable
private fun OnlineBadge(
    connected: Boolean,
    deviceOn: Boolean,
    offlineFromEcl: Boolean,
    isDark: Boolean,
) {
    // The first true flag wins: deviceOn beats connected, which beats offlineFromEcl. For example,
    // deviceOn=true with connected=false still gives Online, and all three false gives
    // Disconnected.
    val kind = when {
        deviceOn -> DsConnectionKind.Online
        connected -> DsConnectionKind.Attached
        offlineFromEcl -> DsConnectionKind.OfflineEcl
        else -> DsConnectionKind.Disconnected
    }

    val bg = DsConnectionTheme.background(isDark, kind)
    val fg = DsConnectionTheme.foreground(isDark, kind)
    val dot = DsConnectionTheme.dot(isDark, kind)

    // These branches repeat the order used for kind, so the label always matches the colors;
    // reordering one without the other would pair mismatched text and colors.
    val label = when {
        deviceOn -> t(TrKey.TOPBAR_STATUS_ONLINE)
        connected -> t(TrKey.TOPBAR_STATUS_DEVICE_CONNECTED)
        offlineFromEcl -> t(TrKey.TOPBAR_STATUS_FROM_FILE)
        else -> t(TrKey.TOPBAR_STATUS_OFFLINE)
    }

    Row(
        modifier = Modifier
            .background(bg, Radius.pillShape)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 7dp circle filled with the kind's dot color, spaced 5dp from the label.
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(dot),
        )
        Text(
            text = label,
            color = fg,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
