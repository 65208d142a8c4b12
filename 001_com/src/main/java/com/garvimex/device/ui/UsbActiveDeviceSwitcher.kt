/*
 * Renders a compact top-bar button labelled with the active USB HID path's position, such as "USB:
 * n / total", plus a dropdown that lists every path with its label, status and session count. All
 * data comes from flows on the app's manager, collected as Compose state. The button and its menu
 * are disabled while loading, a config write or a mass write is running. Opening the menu asks the
 * instrument to probe the identity of every path, and picking another path starts a suspend switch
 * in this composable's coroutine scope. While it is shown, the live session count is written back
 * into the per-path map for whichever path is active.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.device.localizedTitle
import com.garvimex.device.DeviceStatus
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.theme.DS
import com.garvimex.theme.DsDropdownCaret
import com.garvimex.theme.DsDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import kotlinx.coroutines.launch

@Composable
fun UsbActiveDeviceSwitcher(
    modifier: Modifier = Modifier,
) {
    val dark = LocalThemeIsDark.current.value
    val manager = LocalAppDependencies.current.manager
    val uiScope = rememberCoroutineScope()
    val isLoading by manager.isLoadingState.collectAsState()
    val configWriteInProgress by manager.instrument.configWriteInProgress.collectAsState()
    val massWriteUi by MassConfigWriteController.uiState.collectAsState()
    val massWriteBusy = massWriteUi.isActive
    val usbPaths by manager.ecl.usbHidPaths.collectAsState()
    val usbPathHints by manager.ecl.usbPathSerialHints.collectAsState()
    val usbPathStatuses by manager.ecl.usbPathStatuses.collectAsState()
    val usbPathSessions by manager.ecl.usbPathSessionCounts.collectAsState()
    val activeUsbPath by manager.ecl.activeUsbHidPath.collectAsState()
    val activeUiDevice by manager.ecl.uiDevice.collectAsState()
    val presentationRev by manager.devicePresentationRevision.collectAsState()
    // Keyed on the presentation revision as well as the device, so a new revision re-reads the
    // status even when the uiDevice reference itself is unchanged.
    val activeDeviceStatus = remember(activeUiDevice, presentationRev) { activeUiDevice?.status }
    val sessionsCount by manager.sessions.sessionsCount.collectAsState()
    val appLang = LocalAppLanguage.current
    var expanded by remember { mutableStateOf(false) }
    // One flag gates the button, the menu's visibility, every item and the click handler, so any
    // single busy source locks the whole switcher.
    val dropdownEnabled = !isLoading && !configWriteInProgress && !massWriteBusy

    // With zero or one path nothing is drawn and the effects below are never started; the flows
    // above are still collected, so the switcher reappears once a second path shows up.
    if (usbPaths.size <= 1) return

    // Restarts whenever the menu opens or closes or the path list changes, but probes only while
    // expanded, so each opening, or a list change while open, sends one probe request for all
    // current paths.
    LaunchedEffect(expanded, usbPaths) {
        if (expanded) {
            manager.instrument.requestUsbPathIdentityProbe(usbPaths)
        }
    }

    // Store the current sessions count for the active USB path.
    LaunchedEffect(activeUsbPath, sessionsCount) {
        // No active path means there is nowhere to store the count, so the effect does nothing.
        val p = activeUsbPath ?: return@LaunchedEffect
        manager.ecl.updateUsbPathSessionCount(p, sessionsCount)
    }

    Box(
        modifier = modifier.proOnboardingTarget(ProOnboardingTarget.TopBarUsbSwitcher),
        contentAlignment = Alignment.TopStart,
    ) {
        TextButton(
            onClick = { expanded = true },
            enabled = dropdownEnabled,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val labelColor = if (dark) Color(0xFF93C5FD) else Color(0xFF2563EB)
                // indexOf gives -1 when the active path is null or not in the list, which shows
                // "?"; for paths [a, b, c] with b active the label reads "USB: 2 / 3".
                val idx = usbPaths.indexOf(activeUsbPath)
                val pos = if (idx >= 0) "${idx + 1}" else "?"
                Text(
                    text = "USB: $pos / ${usbPaths.size}",
                    color = labelColor,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                DsDropdownCaret(expanded = expanded, tint = labelColor, size = 14.dp)
            }
        }
        // If a busy state starts while the menu is open, the menu hides but expanded stays true,
        // so it shows again as soon as the switcher is enabled.
        DsDropdownMenu(
            expanded = expanded && dropdownEnabled,
            onDismissRequest = { expanded = false },
            isDark = dark,
            modifier = Modifier.widthIn(min = 300.dp, max = 520.dp),
            shadowElevation = DsMenuDefaults.softShadowElevation,
        ) {
            usbPaths.forEach { path ->
                val selected = path == activeUsbPath
                // A serial hint for the path takes priority; the manager's generic display label
                // is used only when no hint exists.
                val label = usbPathHints[path] ?: manager.ecl.usbPathDisplayLabel(path)
                // The selected row prefers the live status of the current UI device and falls back
                // to the per-path map only while that status is null.
                val status = if (selected && activeDeviceStatus != null) activeDeviceStatus else usbPathStatuses[path]
                // Only the selected row uses the live sessions count; other rows show the last
                // stored value, which is null for a path that has never been active while this
                // effect ran.
                val sessions = if (selected) sessionsCount else usbPathSessions[path]
                DropdownMenuItem(
                    text = {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                text = label,
                                color = DS.textPrimary(dark),
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Null and UNKNOWN both yield empty text, but the weighted Text
                                // still fills the row, so the session count stays at the far end.
                                val statusText = if (status != null && status != DeviceStatus.UNKNOWN) {
                                    status.localizedTitle()
                                } else {
                                    ""
                                }
                                // Null, UNKNOWN and any other status fall through to the muted
                                // color.
                                val statusColor = when (status) {
                                    DeviceStatus.ON -> if (dark) DS.green400 else DS.green600
                                    DeviceStatus.WAIT -> DS.amber500
                                    DeviceStatus.ERROR -> DS.dangerFg(dark)
                                    else -> DS.textMuted(dark)
                                }
                                Text(
                                    text = statusText,
                                    color = statusColor,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                // A null count drops the session text entirely instead of showing
                                // zero.
                                if (sessions != null) {
                                    Text(
                                        text = I18n.string(appLang, TrKey.USB_DEVICE_SESSIONS_FMT, sessions),
                                        color = DS.textMuted(dark),
                                        style = MaterialTheme.typography.labelSmall,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    },
                    onClick = {
                        expanded = false
                        if (dropdownEnabled && path != activeUsbPath) {
                            // The menu closes on every click, but a switch starts only when the
                            // switcher is still enabled and the path differs from the active one;
                            // it runs in the composition's scope, so it is cancelled if the
                            // switcher leaves the composition mid-switch.
                            uiScope.launch {
                                manager.instrument.switchActiveUsbDeviceSuspend(path)
                            }
                        }
                    },
                    enabled = dropdownEnabled,
                )
            }
        }
    }
}
