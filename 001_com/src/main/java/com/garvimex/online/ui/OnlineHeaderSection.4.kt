package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

//  Helpers

// Placeholder card shown when no device is online.
@Composable
fun NoDeviceOnline(isDark: Boolean) {
    // The background and the border use the same card shape, so the fill and the 1dp outline
    // follow the same corners. The border comes after the background, so it is drawn on top.
    Box(
        Modifier.fillMaxSize().background(DS.surface(isDark), Radius.cardShape).border(1.dp, DS.border(isDark), Radius.cardShape),
        Alignment.Center
    ) {
        // There is an 8dp gap between the title and the hint.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(t(TrKey.ONLINE_NO_DEVICE), color = DS.textMuted(isDark), style = MaterialTheme.typography.titleMedium)
            // The hint uses the muted color at 70% alpha, so it reads as secondary to the title
            // above.
            Text(t(TrKey.ONLINE_NO_DEVICE_HINT), color = DS.textMuted(isDark).copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
        }
    }
}
