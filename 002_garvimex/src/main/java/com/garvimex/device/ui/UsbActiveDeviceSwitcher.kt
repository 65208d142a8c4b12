/*
 * Draws a compact "USB: n / total" button that opens a dropdown of every connected USB HID path
 * and switches the active device when another path is picked. Paths, serial hints, per-path
 * statuses, session counts and the active path are all read as state from manager.ecl, and the
 * live session count comes from manager.sessions. Opening the menu asks the instrument to probe
 * path identities. Picking a row closes the menu and launches the switch in the composition's
 * coroutine scope. The button is disabled while the device is loading or a mass config write is
 * active.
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
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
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
    val isDark = LocalThemeIsDark.current.value
    val manager = LocalAppDependencies.current.manager
    val uiScope = rememberCoroutineScope()
    // These two flags only feed the button's enabled state, so the menu cannot be opened in the
    // middle of a device operation or a mass write.
    val isDeviceBusy by manager.isLoadingState.collectAsState()
    val massWriteUi by MassConfigWriteController.uiState.collectAsState()
    val massWriteActive = massWriteUi.isActive

    // The hint, status and session-count maps are keyed by path, and any of their lookups below
    // may return null for a path they do not yet cover.
    val usbHidPaths by manager.ecl.usbHidPaths.collectAsState()
    val usbPathHints by manager.ecl.usbPathSerialHints.collectAsState()
    val usbPathStatuses by manager.ecl.usbPathStatuses.collectAsState()
    val usbPathSessionCounts by manager.ecl.usbPathSessionCounts.collectAsState()
    val activeUsbHidPath by manager.ecl.activeUsbHidPath.collectAsState()
    val activeDevice by manager.ecl.uiDevice.collectAsState()
    val presentationRev by manager.devicePresentationRevision.collectAsState()
    // Статус активного устройства перечитывается и при смене ревизии представления, чтобы изменения подхватывались в меню.
    val activeDeviceStatus = remember(activeDevice, presentationRev) {
        activeDevice?.status
    }
    // This is the live count for the active device only; other paths rely on the cached per-path
    // map.
    val activeSessionsCount by manager.sessions.sessionsCount.collectAsState()
    val appLang = LocalAppLanguage.current

    var usbSwitcherExpanded by remember { mutableStateOf(false) }
    // With zero or one path there is nothing to switch to, so nothing is drawn. All state reads
    // above still run before this return, which keeps them subscribed while the switcher is
    // hidden.
    if (usbHidPaths.size <= 1) return

    // The effect restarts whenever the menu opens or closes or the path list changes. The probe is
    // only requested while the menu is open, so identities are refreshed each time the user opens
    // it.
    LaunchedEffect(usbSwitcherExpanded, usbHidPaths) {
        if (usbSwitcherExpanded) manager.instrument.requestUsbPathIdentityProbe(usbHidPaths)
    }
    // Copies the live session count of the active path into the cached map. After a switch, the
    // row for the previous path keeps showing its last known count. A null active path skips the
    // update.
    LaunchedEffect(activeUsbHidPath, activeSessionsCount) {
        val path = activeUsbHidPath ?: return@LaunchedEffect
        manager.ecl.updateUsbPathSessionCount(path, activeSessionsCount)
    }

    Box(
        modifier = modifier
            .proOnboardingTarget(ProOnboardingTarget.TopBarUsbSwitcher),
        contentAlignment = Alignment.TopStart,
    ) {
        TextButton(
            onClick = { usbSwitcherExpanded = true },
            enabled = !isDeviceBusy && !massWriteActive,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
        ) {
            val labelColor = if (isDark) Color(0xFF93C5FD) else Color(0xFF2563EB)
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // indexOf gives -1 when the active path is null or not in the list, and that case
                // shows "?". For example, if the active path is the third of four, the label reads
                // "USB: 3 / 4".
                val current = usbHidPaths.indexOf(activeUsbHidPath).takeIf { it >= 0 }?.plus(1)?.toString() ?: "?"
                Text(
                    text = "USB: $current / ${usbHidPaths.size}",
                    color = labelColor,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
                DsDropdownCaret(expanded = usbSwitcherExpanded, color = labelColor, size = 14.dp)
            }
        }
        DsDropdownMenu(
            expanded = usbSwitcherExpanded,
            onDismissRequest = { usbSwitcherExpanded = false },
            isDark = isDark,
            modifier = Modifier.widthIn(min = 300.dp, max = 520.dp),
            shadowElevation = DsMenuDefaults.softShadowElevation,
        ) {
            usbHidPaths.forEach { path ->
                val isSelected = path == activeUsbHidPath
                // A serial-based hint is preferred; if there is none, the label is derived from
                // the path itself.
                val identityLabel = usbPathHints[path] ?: manager.ecl.usbPathDisplayLabel(path)
                // For the selected row, the live status of the active device wins over the cached
                // per-path status, falling back to the cache while the live status is null.
                val status = if (isSelected && activeDeviceStatus != null) activeDeviceStatus else usbPathStatuses[path]
                val sessionsCount = if (isSelected) activeSessionsCount else usbPathSessionCounts[path]
                DropdownMenuItem(
                    text = {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                text = identityLabel,
                                color = DS.textPrimary(isDark),
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A null or UNKNOWN status renders as empty text. The weighted
                                // Text still fills the row, so the session count stays pushed to
                                // the right.
                                val statusText = if (status != null && status != DeviceStatus.UNKNOWN) {
                                    status.localizedTitle()
                                } else {
                                    ""
                                }
                                Text(
                                    text = statusText,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = when (status) {
                                        DeviceStatus.ON -> if (isDark) DS.Green400 else DS.Green600
                                        DeviceStatus.WAIT -> DS.Amber500
                                        DeviceStatus.ERROR -> DS.dangerFg(isDark)
                                        else -> DS.textMuted(isDark)
                                    },
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A non-selected path with no cached count has a null count here,
                                // so the sessions label is left out for that row.
                                if (sessionsCount != null) {
                                    Text(
                                        text = I18n.string(appLang, TrKey.USB_DEVICE_SESSIONS_FMT, sessionsCount),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = DS.textMuted(isDark),
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    },
                    onClick = {
                        usbSwitcherExpanded = false
                        if (path != activeUsbHidPath) {
                            // The switch runs only when a different path is chosen; re-selecting
                            // the active path just closes the menu. The launch uses the remembered
                            // scope, so the suspend call outlives the click handler but is
                            // cancelled if this composable leaves composition.
                            uiScope.launch {
                                manager.instrument.switchActiveUsbDeviceSuspend(path)
                            }
                        }
                    },
                )
            }
        }
    }
}
