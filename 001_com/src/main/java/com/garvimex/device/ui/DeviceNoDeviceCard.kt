package com.garvimex.device.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS

/** Device screen placeholder while there is neither a connected logger nor an open .ecl file. */
@Composable
fun DeviceNoDeviceCard(isDark: Boolean) {
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = t(TrKey.ONLINE_NO_DEVICE),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = t(TrKey.WELCOME_HINT),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
