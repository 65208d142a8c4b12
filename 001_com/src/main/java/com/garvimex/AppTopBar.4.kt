/*
 * Renders a compact chip for one live channel reading, with a type-specific icon tinted in the
 * accent color beside a muted name line and a bold line holding the value and unit. Text and
 * background colors switch on isDark through the DS theme helpers, except for a fixed light-mode
 * fill. A private formatter turns an Instant into a full date-time string for display.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_chart
import norvonix.common.generated.resources.ic_speed
import norvonix.common.generated.resources.ic_thermostat
import norvonix.common.generated.resources.ic_water_drop
import java.time.Instant
import org.jetbrains.compose.resources.painterResource

@Composable
private fun LiveChip(
    name: String,
    unit: String,
    value: String,
    type: DeviceChannel.Type,
    accentColor: Color,
    isDark: Boolean,
) {
    // Both pressure types share the speed icon, and any type not listed here falls back to the
    // chart icon.
    val icon = when (type) {
        DeviceChannel.Type.TEMPERATURE -> painterResource(Res.drawable.ic_thermostat)
        DeviceChannel.Type.WETNESS -> painterResource(Res.drawable.ic_water_drop)
        DeviceChannel.Type.PRESSURE, DeviceChannel.Type.PRESSURE_KGF -> painterResource(Res.drawable.ic_speed)
        else -> painterResource(Res.drawable.ic_nav_chart)
    }
    // The background comes before the padding in the modifier chain, so the rounded fill also
    // covers the 12 by 7 dp padding around the content.
    Row(
        modifier = Modifier
            .background(
                color = if (isDark) DS.containerDark else Color(0xFFF9FAFB),
                shape = Radius.controlShape,
            )
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A null contentDescription makes screen readers skip the icon, since the name text beside
        // it already says what the reading is.
        Icon(painter = icon, contentDescription = null, tint = accentColor, modifier = Modifier.size(20.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = name,
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
            )
            // The value and unit are joined by one space, so the value "21.5" with the unit "°C"
            // shows as "21.5 °C".
            Text(
                text = "$value $unit",
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }

    }
}

// A non-positive epoch means the time is unknown and is shown as a dash.
private fun fmtFull(i: Instant): String =
    if (i.epochSecond <= 0) "—" else dateTimeString(i)
