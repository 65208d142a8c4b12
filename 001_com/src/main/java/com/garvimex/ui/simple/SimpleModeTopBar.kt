/*
 * Draws the simple-mode top bar, with a horizontally scrollable device summary on the left (type
 * title, name, active-device switcher, device clock and ON/OFF label) and a fixed row of actions
 * on the right (load ECL, instruction, settings). Its data comes from the manager in
 * LocalAppDependencies, as flows collected into state plus the live device read directly. A
 * LaunchedEffect keyed on connection and busy state polls the instrument for clock and status
 * while the bar is in composition. Clicks go to the caller's three callbacks, and the bar holds
 * only its scroll position and the remembered status itself.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.LocalAppDependencies
import com.garvimex.TrKey
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceStatus
import com.garvimex.device.ui.UsbActiveDeviceSwitcher
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_help
import norvonix.common.generated.resources.ic_nav_settings
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.compose.resources.painterResource

/**
 * onLoadEcl can only be reached while no live device is connected, because its button is hidden
 * otherwise.
 */
@Composable
fun SimpleModeTopBar(
    onOpenSettings: () -> Unit,
    onOpenInstruction: () -> Unit,
    onLoadEcl: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All colors come from the one theme flag, so a theme switch recolors background, divider,
    // text and icons together.
    val isDark = LocalThemeIsDark.current.value
    val bg = DS.surface(isDark)
    val border = DS.border(isDark)

    val manager = LocalAppDependencies.current.manager
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    val rev by manager.devicePresentationRevision.collectAsState()
    // The live device is read straight from the manager rather than collected from a flow, and it
    // is null when nothing is connected. It drives the clock, the polling and the ECL button,
    // while the header text follows uiDevice, so the two can show different states.
    val connected = manager.device
    val deviceTime by manager.deviceTime.collectAsState()
    val isDeviceBusy by manager.isLoadingState.collectAsState()

    // Recomputed only when the presentation revision changes, since connected and uiDevice are not
    // keys. The live device's status wins over the shown device's status.
    val status = remember(rev) {
        (connected?.status ?: uiDevice?.status)
    }

    val scroll = rememberScrollState()
    // Polls device time every second and the device status every other second while connected and idle
    LaunchedEffect(connected != null, isDeviceBusy) {
        var tick = 0
        while (isActive) {
            if (connected != null && !isDeviceBusy) {
                manager.instrument.getDeviceTime(true)
                if (tick % 2 == 0) manager.instrument.refreshStatus()
            }
            // Wrapping at 10 keeps tick bounded and keeps its parity pattern, because 10 is even:
            // ticks run 8, 9, 0, so the status refresh still lands every other second across the
            // wrap.
            tick = (tick + 1) % 10
            delay(1000)
        }
    }

    Column(modifier = modifier.fillMaxWidth().background(bg)) {
        SimpleModeWidthBox(Modifier.fillMaxWidth(), wide = false) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = SimpleLayout.outerPaddingH, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With weight(1f) this row is measured after the action buttons and gets only the
                // leftover width. A long name or clock then scrolls inside that space instead of
                // pushing the buttons off the bar.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(scroll)
                        .simpleOnboardingTarget(SimpleOnboardingTarget.TopBarDevice),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        // A null or empty typeTitle falls back to the fixed "EClerk" label.
                        Text(
                            text = uiDevice?.typeTitle?.takeIf { it.isNotEmpty() } ?: "EClerk",
                            style = MaterialTheme.typography.labelMedium,
                            color = DS.textPrimary(isDark),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // When no uiDevice exists, this line shows the not-connected text in place
                        // of a device name.
                        Text(
                            text = uiDevice?.name ?: t(TrKey.APP_NOT_CONNECTED),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.textMuted(isDark),
                        )
                    }
                    UsbActiveDeviceSwitcher()
                    // deviceTime is a delegated state and cannot be smart-cast, so this null check
                    // is what makes the !! below hold.
                    if (connected != null && deviceTime != null) {
                        Text(
                            text = dateTimeString(deviceTime!!),
                            color = DS.textPrimary(isDark),
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    // The not-connected case is checked first. When a device or uiDevice exists but its
                    // status is neither ON nor OFF, no status label is shown.
                    val statusShort = when {
                        // This case wins only when both the live device and uiDevice are null. If
                        // either one exists, the label comes from the remembered status instead.
                        connected == null && uiDevice == null -> t(TrKey.TOPBAR_NOT_CONNECTED_SHORT)
                        status == DeviceStatus.ON -> t(TrKey.DEVICE_STATUS_ON)
                        status == DeviceStatus.OFF -> t(TrKey.DEVICE_STATUS_OFF)
                        else -> null
                    }
                    if (statusShort != null) {
                        Text(
                            text = statusShort,
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.blue600,
                        )
                    }
                }
                // Zero spacing keeps the 36 dp buttons packed together against the right edge.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Once a device connects, the ECL button leaves and the instruction and
                    // settings buttons move into its place.
                    if (connected == null) {
                        TextButton(
                            modifier = Modifier
                                .defaultMinSize(minHeight = 36.dp)
                                .simpleOnboardingTarget(SimpleOnboardingTarget.TopBarEcl),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                            onClick = onLoadEcl,
                        ) {
                            Text(
                                text = t(TrKey.APP_ECL),
                                color = DS.blue600,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    IconButton(
                        onClick = onOpenInstruction,
                        modifier = Modifier.size(36.dp),
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_help),
                            contentDescription = t(TrKey.SIMPLE_OPEN_INSTRUCTION),
                            modifier = Modifier.size(18.dp),
                            tint = DS.textMuted(isDark),
                        )
                    }
                    IconButton(
                        onClick = onOpenSettings,
                        modifier = Modifier
                            .size(36.dp)
                            .simpleOnboardingTarget(SimpleOnboardingTarget.TopBarSettings),
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_nav_settings),
                            contentDescription = t(TrKey.NAV_SETTINGS),
                            modifier = Modifier.size(18.dp),
                            tint = DS.textMuted(isDark),
                        )
                    }
                }
            }
        }
        // The divider sits outside SimpleModeWidthBox, so its width follows the outer Column,
        // which fills the whole bar.
        HorizontalDivider(color = border)
    }
}
