/*
 * Builds the settings screen: a category list on the left and, to its right, a scrolling column
 * that shows the header and section for the selected category. The screen owns the selected
 * category, the content scroll state and a map of scroll anchor positions. Sections fill that map
 * in, and the Pro tour effect reads it to switch categories and scroll tour targets into view. Two
 * confirmation dialogs guard device actions, erasing sessions and a legacy reset, and report
 * start, success or failure through toasts. A log export dialog is shown or hidden by a flag.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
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
 * Both callbacks are nullable and default to no-op lambdas. They are handed unchanged to the
 * interface section, and the screen itself never calls them.
 */
@Composable
fun SettingsScreen(
    onLanguageChange: ((AppLanguage) -> Unit)? = {},
    onUiModeChange: ((UiMode) -> Unit)? = {},
) {
    // Read through property delegation, so the theme flag is fetched from the local's current
    // value whenever the screen recomposes.
    val isDark by LocalThemeIsDark.current
    val appLang = LocalAppLanguage.current
    val contentScroll = rememberScrollState()
    // Maps each tour target to a vertical offset inside the scrolling column. Sections that
    // receive it as scrollAnchorYs write into it. Because it is a snapshot map held by remember,
    // entries survive recomposition and the tour effect's polling loop sees new writes.
    val tourScrollAnchors = remember { mutableStateMapOf<ProOnboardingTarget, Float>() }
    // Starts on Interface each time the screen enters composition, because it is held by remember
    // rather than saved state.
    var selectedCategory by remember { mutableStateOf(SettingsCategory.Interface) }
    // The tour effect can change the selected category. That change also triggers the
    // scroll-to-top effect below before the tour looks up its anchor.
    SettingsProTourScrollEffect(contentScroll, tourScrollAnchors, onSelectCategory = { selectedCategory = it })
    val manager = LocalAppDependencies.current.manager
    // Computed when the screen composes. The dialog confirm handlers check manager.device again,
    // because the device can disappear between opening a dialog and confirming it.
    val hasUsbDevice = manager.device != null

    var showLogExportDialog by remember { mutableStateOf(false) }
    var showEraseConfirm by remember { mutableStateOf(false) }
    var showErrorResetConfirm by remember { mutableStateOf(false) }

    // When the device goes away, both device confirmations close while the log export dialog stays
    // as it is. This also runs on first composition, where with no device the flags are already
    // false.
    LaunchedEffect(hasUsbDevice) {
        if (!hasUsbDevice) {
            showEraseConfirm = false
            showErrorResetConfirm = false
        }
    }

    // Every category switch scrolls the content back to 0, so a newly chosen section always starts
    // at its top. On first composition this is a no-op.
    LaunchedEffect(selectedCategory) {
        contentScroll.scrollTo(0)
    }

    Row(Modifier.fillMaxSize()) {
        SettingsCategoryNav(
            selected = selectedCategory,
            onSelect = { selectedCategory = it },
            isDark = isDark,
        )
        // One-dp vertical divider between the category list and the content.
        Box(Modifier.width(1.dp).fillMaxHeight().background(DS.border(isDark)))
        // weight(1f) gives the content all width left over after the category list. Padding comes
        // after verticalScroll, so the padding scrolls together with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(contentScroll)
                .padding(start = 20.dp, top = 4.dp, end = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SettingsCategoryHeader(category = selectedCategory, isDark = isDark)
            // Only the Interface, Units, DateTime and System sections receive the anchor map, so
            // tour targets can only register positions there. ErrorReset gets callbacks that just
            // raise flags; its dialogs live at screen level.
            when (selectedCategory) {
                SettingsCategory.Interface -> SettingsInterfaceSection(
                    isDark = isDark,
                    scrollAnchorYs = tourScrollAnchors,
                    onLanguageChange = onLanguageChange,
                    onUiModeChange = onUiModeChange,
                )
                SettingsCategory.Units -> SettingsUnitsSection(
                    isDark = isDark,
                    scrollAnchorYs = tourScrollAnchors,
                )
                SettingsCategory.DateTime -> SettingsDateTimeSection(
                    isDark = isDark,
                    appLang = appLang,
                    scrollAnchorYs = tourScrollAnchors,
                    hasUsbDevice = hasUsbDevice,
                )
                SettingsCategory.Connection -> SettingsConnectionSection(
                    isDark = isDark,
                    appLang = appLang,
                )
                SettingsCategory.ErrorReset -> SettingsErrorResetSection(
                    isDark = isDark,
                    hasUsbDevice = hasUsbDevice,
                    onShowErrorResetConfirm = { showErrorResetConfirm = true },
                    onShowEraseConfirm = { showEraseConfirm = true },
                )
                SettingsCategory.Updates -> SettingsUpdatesSection(isDark = isDark)
                SettingsCategory.System -> SettingsSystemSection(
                    isDark = isDark,
                    scrollAnchorYs = tourScrollAnchors,
                    onShowLogExport = { showLogExportDialog = true },
                )
            }
        }
    }

    // Placed outside the Row, so the dialog overlays the whole screen rather than sitting inside
    // the scrolling column.
    if (showEraseConfirm) {
        Dialog(onDismissRequest = { showEraseConfirm = false }) {
            Column(
                modifier = Modifier
                    .widthIn(min = 360.dp, max = 440.dp)
                    .clip(Radius.dialogShape)
                    .background(DS.surface(isDark), Radius.dialogShape)
                    .border(1.dp, DS.border(isDark), Radius.dialogShape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    t(TrKey.SETTINGS_ERASE_TITLE),
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    t(TrKey.SETTINGS_ERASE_TEXT),
                    color = DS.textMuted(isDark),
                    lineHeight = 19.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_CANCEL),
                        onClick = { showEraseConfirm = false },
                        isDark = isDark,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp),
                    )
                    // The flag is cleared first, so the dialog closes whether or not the erase can
                    // start. A missing device produces an error toast and no call. Otherwise a
                    // start toast is shown, then a success or failure toast chosen by the
                    // callback's ok value.
                    DangerButton(
                        text = t(TrKey.SETTINGS_ERASE_CONFIRM),
                        onClick = {
                            showEraseConfirm = false
                            if (manager.device == null) {
                                ActionToastController.showError(
                                    I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED)
                                )
                            } else {
                                ActionToastController.show(
                                    I18n.string(appLang, TrKey.SETTINGS_ERASE_STARTED)
                                )
                                // The outcome arrives only through this callback. The screen keeps
                                // no pending state, so a second confirm can start another erase.
                                manager.instrument.clearDeviceSessions { ok ->
                                    if (ok) {
                                        ActionToastController.showSuccess(
                                            I18n.string(appLang, TrKey.SETTINGS_ERASE_DONE_OK)
                                        )
                                    } else {
                                        ActionToastController.showError(
                                            I18n.string(appLang, TrKey.SETTINGS_ERASE_FAILED)
                                        )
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

    // Same flow as the erase dialog, but it runs the legacy save. It uses the panel shape without
    // clipping and sets no minimum width.
    if (showErrorResetConfirm) {
        Dialog(onDismissRequest = { showErrorResetConfirm = false }) {
            Column(
                modifier = Modifier
                    .widthIn(max = 440.dp)
                    .background(DS.surface(isDark), Radius.panelShape)
                    .border(1.dp, DS.border(isDark), Radius.panelShape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    t(TrKey.SETTINGS_LEGACY_MR_YES_TITLE),
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    t(TrKey.SETTINGS_LEGACY_MR_YES_TEXT),
                    color = DS.textSub(isDark),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_CANCEL),
                        onClick = { showErrorResetConfirm = false },
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                    PrimaryButton(
                        text = t(TrKey.SETTINGS_LEGACY_MR_YES_CONFIRM),
                        onClick = {
                            showErrorResetConfirm = false
                            if (manager.device == null) {
                                // Reuses the erase "not connected" message.
                                ActionToastController.showError(
                                    I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED)
                                )
                            } else {
                                ActionToastController.show(
                                    I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_STARTED)
                                )
                                manager.legacy.legacyMainFormSaveMrYes { ok, failureDetail ->
                                    if (ok) {
                                        ActionToastController.showSuccess(
                                            I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_OK)
                                        )
                                    } else {
                                        // Starts with the translated error text. When
                                        // failureDetail is non-blank it is added on a second line,
                                        // so a detail of "timeout" yields two lines; a null or
                                        // blank detail yields only the first line.
                                        val detailRu = buildString {
                                            append(I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_ERR))
                                            if (!failureDetail.isNullOrBlank()) {
                                                append("\n")
                                                append(failureDetail)
                                            }
                                        }
                                        ActionToastController.showError(detailRu)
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

    // Always composed; its visibility is passed in as a parameter instead of being controlled by
    // an if around the call.
    LogExportDialog(
        visible = showLogExportDialog,
        onDismiss = { showLogExportDialog = false },
        isDark = isDark,
        appLang = appLang,
    )
}

/** Settings tour: select the current step's category and scroll its target into view. */
@Composable
private fun SettingsProTourScrollEffect(
    scroll: ScrollState,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
    onSelectCategory: (SettingsCategory) -> Unit,
) {
    // Can be null, and the effect below does nothing in that case.
    val proOnboarding = LocalProOnboarding.current
    // Restarts whenever the tour starts or stops, changes step or changes tour. Restarting cancels
    // any earlier run together with its delays and polling.
    LaunchedEffect(
        proOnboarding?.isActive,
        proOnboarding?.stepIndex,
        proOnboarding?.activeTour,
    ) {
        // Acts only while the Settings tour is active.
        if (proOnboarding == null || !proOnboarding.isActive || proOnboarding.activeTour != ProTour.Settings) {
            return@LaunchedEffect
        }
        // Ends quietly if there is no current step or the step has no target.
        val target = proOnboarding.currentProStep?.target ?: return@LaunchedEffect
        // The sidebar step changes no category. It only scrolls the content to the top and pauses
        // for 180 ms.
        if (target == ProOnboardingTarget.SidebarSettings) {
            scroll.animateScrollTo(0)
            delay(180)
            return@LaunchedEffect
        }
        // Targets with no matching category leave the current category selected, but their anchor
        // is still polled.
        val category = target.toSettingsCategory()
        if (category != null) {
            onSelectCategory(category)
            delay(80)
        }
        // Polls up to 12 times, 70 ms apart, roughly 840 ms in total, waiting for the target's
        // section to record its anchor. If none appears, the effect ends without scrolling.
        for (attempt in 0 until 12) {
            val top = scrollAnchorYs[target]
            if (top != null) {
                // Leaves a 48-pixel margin above the target, clamped to the scroll range. For
                // example, an anchor of 300f scrolls to 252, an anchor of 20f gives -28 and clamps
                // to 0, and values above maxValue stop at maxValue.
                scroll.animateScrollTo((top - 48f).toInt().coerceIn(0, scroll.maxValue))
                // animateScrollTo suspends until the scroll finishes. The extra 240 ms pause then
                // holds the effect before it returns.
                delay(240)
                return@LaunchedEffect
            }
            delay(70)
        }
    }
}
