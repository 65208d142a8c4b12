package com.garvimex.online.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.ChannelChartSettings
import com.garvimex.TrKey
import com.garvimex.device.DeviceType
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

/**
 * Current reading tiles: one per online screen channel, in the channel's chart color. While
 * polling runs, values come from the device's last measure, else from the last live point.
 */
@Composable
fun OnlineLiveTilesRow(
    isDark: Boolean,
    isRunning: Boolean,
    livePoints: List<OnlineLivePoint>,
    lastMeasure: LastMeasure?,
    onlineDisplayChannels: List<OnlineDisplayChannel>,
    chartChannelSettings: List<ChannelChartSettings>,
    deviceType: DeviceType,
    derivedConfig: DerivedHygroConfig?,
    chartColorVersion: Int,
) {
    val values = if (isRunning) {
        lastMeasure?.values ?: livePoints.lastOrNull()?.values
    } else {
        livePoints.lastOrNull()?.values ?: lastMeasure?.values
    }
    // The colour version is a key, so a palette change recolours the tiles.
    val colors = remember(chartChannelSettings, chartColorVersion) {
        onlineDisplayChannels.indices.map { chartChannelSettings.getOrNull(it)?.color }
    }
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        onlineDisplayChannels.forEachIndexed { i, ch ->
            val v = values?.let { ch.displayValueAt(it, deviceType, derivedConfig) } ?: Double.NaN
            // A device channel whose value is present but not a reading means the sensor is off.
            val disconnected = v.isNaN() && ch.kind == OnlineDisplayChannel.Kind.DEVICE &&
                values?.getOrNull(ch.rawIndex) != null
            OnlineLiveTile(
                name = ch.name,
                value = if (v.isNaN()) "—" else formatByDisplayPrecision(v),
                unit = ch.unit,
                note = if (disconnected) t(TrKey.ONLINE_SENSOR_DISCONNECTED) else null,
                accent = colors.getOrNull(i) ?: DS.blue600,
                active = isRunning,
                isDark = isDark,
            )
        }
    }
}

@Composable
private fun OnlineLiveTile(
    name: String,
    value: String,
    unit: String,
    note: String?,
    accent: Color,
    active: Boolean,
    isDark: Boolean,
) {
    Column(
        modifier = Modifier
            .widthIn(min = 140.dp)
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).background(accent, CircleShape))
            Text(
                name,
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Stopped monitoring shows the last value in the muted colour.
            Text(
                value,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = if (active) DS.textPrimary(isDark) else DS.textMuted(isDark),
            )
            if (unit.isNotEmpty()) {
                Text(
                    unit,
                    modifier = Modifier.padding(bottom = 3.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark),
                )
            }
        }
        if (note != null) {
            Text(note, style = MaterialTheme.typography.labelSmall, color = DS.red600)
        }
    }
}
