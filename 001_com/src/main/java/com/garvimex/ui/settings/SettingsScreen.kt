/*
 * Renders the settings screen as a category list on the left, a 1dp divider, and a scrolling
 * column on the right that shows the section for the chosen category. The selected category, the
 * content scroll state and the tour anchor map are shared: the onboarding tour effect reads the
 * anchor map that the sections fill, and it changes the category through a callback. Erasing
 * device sessions and the legacyMainFormSaveMrYes action each sit behind a confirmation dialog.
 * Before running, each action checks again that the device captured at composition is still the
 * live, non-demo USB connection, and it reports its outcome through ActionToastController toasts.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.DS
import com.garvimex.theme.DangerButton
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.onboarding.pro.LocalProOnboarding
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.ProTour
import kotlinx.coroutines.delay

/**
 * Both callbacks default to no-ops and are handed only to the Interface section, so the other
 * sections cannot change language or UI mode.
 */
@Composable
fun SettingsScreen(
    onLanguageChange: (AppLanguage) -> Unit = {},
    onUiModeChange: (UiMode) -> Unit = {},
) {
    val isDark = LocalThemeIsDark.current.value
    val appLang = LocalAppLanguage.current
    val contentScroll = rememberScrollState()
    // Holds tour target to Y offset inside the scrolling column. Only the Interface, Units,
    // DateTime and System sections receive it, so only targets in those sections can be scrolled
    // to by the tour effect.
    val tourScrollAnchors = remember { mutableStateMapOf<ProOnboardingTarget, Float>() }
    // Held with remember, so it starts at Interface each time the screen enters composition. Both
    // the navigation list and the tour effect write it.
    var selectedCategory by remember { mutableStateOf(SettingsCategory.Interface) }

    SettingsProTourScrollEffect(
        scroll = contentScroll,
        scrollAnchorYs = tourScrollAnchors,
        onSelectCategory = { selectedCategory = it },
    )

    val manager = LocalAppDependencies.current.manager
    val connectedDevice by manager.ecl.connectedDevice.collectAsState()
    val activeUsbPath by manager.ecl.activeUsbHidPath.collectAsState()
    val trainingDemoActive by manager.trainingDemoIsActive.collectAsState()
    // Device actions are only offered for a real USB connection, not the training demo.
    val confirmedDevice = connectedDevice.takeIf { activeUsbPath != null && !trainingDemoActive }
    // Captured from the same snapshot as confirmedDevice so the confirm handlers can later compare
    // it against the live path. When confirmedDevice is non-null this is non-null too, because the
    // takeIf above requires a path.
    val confirmedPath = activeUsbPath
    val hasUsbDevice = confirmedDevice != null
    var showLogExportDialog by remember { mutableStateOf(false) }
    // Keyed on the captured device and path, so a change of either discards the flag and closes
    // any open confirmation rather than letting it act on a different connection.
    var showEraseConfirm by remember(confirmedDevice, confirmedPath) { mutableStateOf(false) }
    var showErrorResetConfirm by remember(confirmedDevice, confirmedPath) { mutableStateOf(false) }
    // Also runs on first composition. Each category switch starts the new section at the top
    // instead of at the old section's offset.
    LaunchedEffect(selectedCategory) {
        contentScroll.scrollTo(0)
    }
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        SettingsCategoryNav(
            selected = selectedCategory,
            onSelect = { selectedCategory = it },
            isDark = isDark,
        )
        Box(Modifier.width(1.dp).fillMaxHeight().background(DS.border(isDark)))
        // weight(1f) gives this column all width left after the navigation list and the divider.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(contentScroll)
                .padding(start = 20.dp, top = 4.dp, end = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsCategoryHeader(selectedCategory, isDark)
            when (selectedCategory) {
                SettingsCategory.Interface ->
                    SettingsInterfaceSection(isDark, tourScrollAnchors, onLanguageChange, onUiModeChange)

                SettingsCategory.Units ->
                    SettingsUnitsSection(isDark, tourScrollAnchors)

                SettingsCategory.DateTime ->
                    SettingsDateTimeSection(isDark, appLang, tourScrollAnchors, hasUsbDevice)

                SettingsCategory.Connection ->
                    SettingsConnectionSection(isDark, appLang)

                SettingsCategory.ErrorReset ->
                    SettingsErrorResetSection(
                        isDark = isDark,
                        hasUsbDevice = hasUsbDevice,
                        onErrorResetClick = { showErrorResetConfirm = true },
                        onEraseLogsClick = { showEraseConfirm = true },
                    )

                SettingsCategory.Updates ->
                    SettingsUpdatesSection(isDark)

                SettingsCategory.System ->
                    SettingsSystemSection(isDark, tourScrollAnchors) { showLogExportDialog = true }
            }
        }
    }

    // Also gated on hasUsbDevice, so the dialog disappears at once if the device goes away or the
    // training demo starts, even before the keyed remember resets the flag.
    if (showEraseConfirm && hasUsbDevice) {
        Dialog(onDismissRequest = { showEraseConfirm = false }) {
            Column(
                Modifier
                    .widthIn(min = 360.dp, max = 440.dp)
                    .clip(Radius.dialogShape)
                    .background(DS.surface(isDark), Radius.dialogShape)
                    .border(1.dp, DS.border(isDark), Radius.dialogShape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    t(TrKey.SETTINGS_ERASE_TITLE),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                Text(
                    t(TrKey.SETTINGS_ERASE_TEXT),
                    lineHeight = 19.sp,
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark),
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_CANCEL),
                        onClick = { showEraseConfirm = false },
                        isDark = isDark,
                        modifier = Modifier.weight(1f).height(44.dp),
                    )
                    // The flag is cleared first, so the dialog closes whether the erase starts or
                    // is refused.
                    DangerButton(
                        text = t(TrKey.SETTINGS_ERASE_CONFIRM),
                        onClick = {
                            showEraseConfirm = false
                            if (!canActOnConnectedDevice(confirmedDevice, manager, confirmedPath)) {
                                ActionToastController.showError(
                                    I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED),
                                )
                            } else {
                                ActionToastController.show(I18n.string(appLang, TrKey.SETTINGS_ERASE_STARTED))
                                // The started toast is shown before this call. Its boolean result
                                // picks exactly one success or error toast.
                                manager.instrument.clearDeviceSessions { ok ->
                                    if (ok) {
                                        ActionToastController.showSuccess(I18n.string(appLang, TrKey.SETTINGS_ERASE_DONE_OK))
                                    } else {
                                        ActionToastController.showError(I18n.string(appLang, TrKey.SETTINGS_ERASE_FAILED))
                                    }
                                }
                            }
                        },
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }

    if (showErrorResetConfirm && hasUsbDevice) {
        Dialog(onDismissRequest = { showErrorResetConfirm = false }) {
            Column(
                Modifier
                    .widthIn(max = 440.dp)
                    .background(DS.surface(isDark), Radius.panelShape)
                    .border(1.dp, DS.border(isDark), Radius.panelShape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    t(TrKey.SETTINGS_LEGACY_MR_YES_TITLE),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                Text(
                    t(TrKey.SETTINGS_LEGACY_MR_YES_TEXT),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textSub(isDark),
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_CANCEL),
                        onClick = { showErrorResetConfirm = false },
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                    // Follows the same pattern as the erase confirm: close the dialog, recheck the
                    // connection, then run the action. A refused action reuses the erase dialog's
                    // not-connected message.
                    PrimaryButton(
                        text = t(TrKey.SETTINGS_LEGACY_MR_YES_CONFIRM),
                        onClick = {
                            showErrorResetConfirm = false
                            if (!canActOnConnectedDevice(confirmedDevice, manager, confirmedPath)) {
                                ActionToastController.showError(
                                    I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED),
                                )
                            } else {
                                ActionToastController.show(I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_STARTED))
                                manager.legacy.legacyMainFormSaveMrYes { ok, failureDetail ->
                                    if (ok) {
                                        ActionToastController.showSuccess(
                                            I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_OK),
                                        )
                                    } else {
                                        // Joins the localized error with the optional detail. For
                                        // example, a null or blank detail gives just the base
                                        // message, while a detail "X" gives the base message, a
                                        // newline, then "X".
                                        val msg = buildString {
                                            append(I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_ERR))
                                            if (!failureDetail.isNullOrBlank()) {
                                                append("\n")
                                                append(failureDetail)
                                            }
                                        }
                                        ActionToastController.showError(msg)
                                    }
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }

    // Always composed. Visibility is controlled by visible rather than by an enclosing if.
    LogExportDialog(
        visible = showLogExportDialog,
        onDismiss = { showLogExportDialog = false },
        isDark = isDark,
        appLang = appLang,
    )
}

/**
 * Moves the settings content to the current tour step's target. Keying the effect on active,
 * stepIndex and tour restarts it on every step change, and Compose cancels the previous run along
 * with any delay it was waiting on.
 */
@Composable
private fun SettingsProTourScrollEffect(
    scroll: ScrollState,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
    onSelectCategory: (SettingsCategory) -> Unit,
) {
    val controller = LocalProOnboarding.current
    val active = controller?.isActive
    val stepIndex = controller?.stepIndex
    val tour = controller?.activeTour
    LaunchedEffect(active, stepIndex, tour) {
        // Exits without scrolling when there is no controller, the tour is inactive or not the
        // Settings tour, or the current step has no target.
        val ctl = controller ?: return@LaunchedEffect
        if (!ctl.isActive || ctl.activeTour != ProTour.Settings) return@LaunchedEffect
        val target = ctl.currentProStep?.target ?: return@LaunchedEffect
        // The sidebar target lives outside the scrolling column, so the effect only returns the
        // content to the top and waits 180ms without changing category.
        if (target == ProOnboardingTarget.SidebarSettings) {
            scroll.animateScrollTo(0)
            delay(180)
            return@LaunchedEffect
        }
        // A target that maps to no category leaves the current category in place. The 80ms pause
        // gives the newly selected section time to compose before polling for its anchor.
        target.toSettingsCategory()?.let { category ->
            onSelectCategory(category)
            delay(80)
        }
        // Poll until the target's anchor position has been reported by the section layout.
        repeat(12) {
            scrollAnchorYs[target]?.let { anchorY ->
                scroll.animateScrollTo((anchorY - 48f).toInt().coerceIn(0, scroll.maxValue))
                delay(240)
                return@LaunchedEffect
            }
            // Twelve misses of 70ms each give the anchor about 840ms to appear. After that the
            // effect ends without scrolling.
            delay(70)
        }
    }
}

/**
 * Returns true only when all of these hold: a device was captured, the gateway's device is that
 * same instance (=== checks identity, not equality), the live USB HID path equals the captured
 * one, and the training demo is not active. A null confirmedDevice always yields false.
 */
private fun canActOnConnectedDevice(
    confirmedDevice: Device?,
    manager: DeviceGateway,
    confirmedPath: String?,
): Boolean =
    confirmedDevice != null &&
        manager.device === confirmedDevice &&
        manager.ecl.activeUsbHidPath.value == confirmedPath &&
        !manager.trainingDemoIsActive.value
