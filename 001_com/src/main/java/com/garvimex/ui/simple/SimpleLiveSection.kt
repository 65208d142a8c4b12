/*
 * Shows the connected device's channel readings as a horizontally scrolling row of chips. When the
 * device status is ON it shows the latest measurement; otherwise it shows a snapshot of the first
 * measurement seen for the current serial number. SimpleLiveSection collects the manager's state
 * flows and runs effects that reset and fill that snapshot and poll device status every two
 * seconds. It then draws SimpleLiveSubtitle and one SimpleLiveChip per channel entry. The snapshot
 * lives only in remembered composition state and is keyed by the device serial.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.t
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun SimpleLiveSection(modifier: Modifier = Modifier) {
    val isDark = LocalThemeIsDark.current.value
    val manager = LocalAppDependencies.current.manager
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    val presentationRev by manager.devicePresentationRevision.collectAsState()
    val lastMeasure by manager.lastMeasure.collectAsState()
    val isDeviceBusy by manager.isLoadingState.collectAsState()
    val onlineActive by manager.onlineMonitoringActiveForActiveDevice.collectAsState()
    // True when the manager has no connected device but ecl still holds an offline one; the
    // no-device hint is then shown even if uiDevice is set.
    val offlineFromEcl = manager.device == null && manager.ecl.offlineDevice.value != null

    val scroll = rememberScrollState()

    val connectedDevice = manager.device
    val deviceSerial = connectedDevice?.serialNumber
    var connectionSnapshot by remember { mutableStateOf<SimpleLiveConnectionSnapshot?>(null) }
    // Recomputed only when the presentation revision or the device status changes; with no
    // connected device it is false.
    val isLive = remember(presentationRev, connectedDevice?.status) {
        connectedDevice?.let { it.status == DeviceStatus.ON } ?: false
    }

    // On each serial change the snapshot is cleared, so the next measurement for the new device
    // becomes its "at connection" values; the refresh request asks for that measurement.
    LaunchedEffect(deviceSerial) {
        connectionSnapshot = null
        if (deviceSerial != null) {
            // Берем последнее измерение с устройства через онлайн-сервис.
            manager.online.refreshLastMeasure()
        }
    }

    // Runs for every new lastMeasure, but replaces the snapshot only when its serial differs from
    // the current one, so the first measurement per serial is kept. For example, serial A with
    // [1.0, 2.0] is captured, a later [1.5, 2.1] is ignored, and switching to serial B captures
    // B's first reading. The values are copied so the snapshot is a separate array from the
    // measurement it came from.
    LaunchedEffect(deviceSerial, lastMeasure) {
        val serial = deviceSerial ?: return@LaunchedEffect
        val values = lastMeasure ?: return@LaunchedEffect
        // "При подключении" = первый доступный измеренный снимок в этой сессии устройства.
        if (connectionSnapshot?.deviceSerial != serial) {
            connectionSnapshot = SimpleLiveConnectionSnapshot(
                deviceSerial = serial,
                values = values.values.copyOf(),
                capturedAt = Instant.now(),
            )
        }
    }
    // Refreshes immediately when the device becomes live rather than waiting up to two seconds for
    // the polling loop.
    LaunchedEffect(isLive, deviceSerial) {
        if (isLive && deviceSerial != null) {
            manager.instrument.refreshStatus()
            manager.online.refreshLastMeasure()
        }
    }

    // Периодически перепроверяем статус устройства и при необходимости обновляем последнее измерение.
    LaunchedEffect(deviceSerial, isDeviceBusy, onlineActive, isLive) {
        while (isActive) {
            if (deviceSerial != null && !isDeviceBusy) {
                manager.instrument.refreshStatus()
                if (isLive && !onlineActive) {
                    manager.online.refreshLastMeasure()
                }
            }
            delay(2000)
        }
    }

    // Returning here skips the channel row entirely, so no chips or waiting text appear without a
    // usable device.
    if (uiDevice == null || offlineFromEcl) {
        Text(
            text = t(TrKey.SIMPLE_NO_DEVICE_HINT),
            modifier = modifier.padding(4.dp),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }

    val deviceType = uiDevice?.type ?: DeviceType.UNKNOWN
    val entries = uiDevice?.type?.uiChannelEntries().orEmpty()
    // Live mode shows the newest measurement; otherwise the snapshot values, which stay null until
    // a measurement arrives for this serial.
    val displayValues = if (isLive) {
        lastMeasure?.values
    } else {
        connectionSnapshot?.values
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SimpleLiveSubtitle(
            isLive = isLive,
            capturedAt = connectionSnapshot?.capturedAt,
            isDark = isDark,
        )

        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (displayValues != null && entries.isNotEmpty()) {
                // rawIdx indexes the measured values and the unit and format lookups, while idx is
                // the chip's position in the row, used only for colour. A rawIdx past the end of
                // the values, such as 5 with three values, yields a dash.
                entries.forEachIndexed { idx, (rawIdx, ch) ->
                    val v = displayValues.getOrNull(rawIdx)
                    val accent = ChartChannelColors.resolveForChannel(rawIdx, ch.chType, idx, ch.chName)
                    SimpleLiveChip(
                        name = ch.chName,
                        value = v?.let { formatChannelValue(it, deviceType, rawIdx) } ?: "—",
                        unit = displayChannelUnit(deviceType, rawIdx, LocalAppLanguage.current),
                        accentColor = accent,
                        isDark = isDark,
                    )
                }
            } else {
                // Shown when no values are available yet or the device type has no channel
                // entries.
                Text(
                    text = t(TrKey.DEVICE_WAITING_CONNECTION),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * In live mode shows a single label; otherwise shows the "at connection" label plus the capture
 * time in monospace once a snapshot exists.
 */
@Composable
private fun SimpleLiveSubtitle(
    isLive: Boolean,
    capturedAt: Instant?,
    isDark: Boolean,
) {
    if (isLive) {
        Text(
            text = t(TrKey.SIMPLE_LIVE_NOW_SUBTITLE),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelMedium,
        )
        return
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = t(TrKey.SIMPLE_LIVE_AT_CONNECTION_SUBTITLE),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelMedium,
        )
        if (capturedAt != null) {
            Text(
                text = dateTimeString(capturedAt),
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.labelMedium,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * Stacks the channel name in its accent colour, the formatted value and the unit, centred in a
 * padded column.
 */
@Composable
private fun SimpleLiveChip(
    name: String,
    value: String,
    unit: String,
    accentColor: Color,
    isDark: Boolean,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = name,
            color = accentColor,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = value,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = unit,
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
