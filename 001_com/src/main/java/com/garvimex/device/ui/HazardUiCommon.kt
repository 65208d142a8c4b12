/*
 * Shared hazard UI pieces: a warning row that pairs an amber alert icon with danger-coloured text,
 * and a lookup that picks a channel label from the device type. The caller supplies the dark-mode
 * flag, which only changes the text colour.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.device.DeviceType
import com.garvimex.theme.DS
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import org.jetbrains.compose.resources.painterResource

@Composable
fun HazardViolationRow(text: String, isDark: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null, so accessibility services announce only the text beside
        // it, and the amber tint stays the same in light and dark themes.
        Icon(
            painter = painterResource(Res.drawable.ic_alert_triangle),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = DS.amber500,
        )
        // The isDark flag passed in picks the danger foreground colour for this text.
        Text(
            text = text,
            color = DS.dangerFg(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Pressure devices show the mmHg channel label; all others show temperature.
@Composable
@ReadOnlyComposable
fun hazardChannelMainLabel(type: DeviceType): String = when (type) {
    // Only ECLERK_M_P gets the pressure label, and any other type falls through to temperature.
    DeviceType.ECLERK_M_P -> t(TrKey.HAZARD_PRESSURE_MMHG_LABEL)
    else -> t(TrKey.HAZARD_TEMP_C_LABEL)
}
