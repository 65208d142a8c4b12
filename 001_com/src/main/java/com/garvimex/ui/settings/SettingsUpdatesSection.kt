/*
 * Renders the settings section for app updates as two cards: a status card and a changelog history
 * card. The status card holds an auto-check switch, a status row, the last-check time, check and
 * install buttons, and an install flow panel. On entering composition it fetches the update
 * catalog without a dialog. applyCatalog copies each fetch result into local state (manifest,
 * history error, last-check time) and forwards a matching check result to UpdateUiCoordinator,
 * whose settingsStatus flow drives the status row. Install progress comes from
 * UpdateFlowController.state. The history card lists entries from the loaded manifest, or local
 * entries when no manifest has arrived.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.AppBuildInfo
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsSwitch
import com.garvimex.theme.InfoRow
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.update.AppUpdate
import com.garvimex.update.SettingsUpdateStatus
import com.garvimex.update.UpdateCatalogResult
import com.garvimex.update.UpdateChangelogEntry
import com.garvimex.update.UpdateCheckResult
import com.garvimex.update.UpdateFlowController
import com.garvimex.update.UpdateFlowState
import com.garvimex.update.UpdateFlowPanel
import com.garvimex.update.UpdateHistoryEntries
import com.garvimex.update.UpdateManifest
import com.garvimex.update.UpdatePrefs
import com.garvimex.update.UpdateUiCoordinator
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import norvonix.common.generated.resources.ic_check
import norvonix.common.generated.resources.ic_chevron_down
import norvonix.common.generated.resources.ic_close
import norvonix.common.generated.resources.ic_download
import norvonix.common.generated.resources.ic_refresh
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

@Composable
fun SettingsUpdatesSection(isDark: Boolean) {
    // When AppUpdate reports no support, only the title and a notice are drawn, and the function
    // returns before any state, coroutine scope or catalog fetch is set up.
    if (!AppUpdate.isSupported()) {
        AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            SectionTitle(text = t(TrKey.SETTINGS_UPDATES_SECTION), isDark = isDark)
            Text(
                text = t(TrKey.SETTINGS_UPDATES_NOT_SUPPORTED),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        return
    }
    val scope = rememberCoroutineScope()
    val appLang = LocalAppLanguage.current
    val isEnglish = appLang == AppLanguage.EN
    // The preference is read once into local state, and the switch then writes both the state and
    // UpdatePrefs, so the UI never re-reads the preference while shown.
    var autoCheck by remember { mutableStateOf(UpdatePrefs.autoCheckEnabled()) }
    // Status lives in the shared coordinator rather than locally, so any caller of
    // applyCheckResult or setSettingsStatus also changes this row.
    val status by UpdateUiCoordinator.settingsStatus.collectAsState()
    // This value is only refreshed in applyCatalog, which re-reads the stored time after each
    // fetch instead of computing it here.
    var lastCheckMs by remember { mutableStateOf(UpdatePrefs.lastCheckEpochMs()) }
    // The manifest stays null until a fetch returns Ok. Offline and Failed results leave it
    // untouched, so history loaded once stays visible after later checks fail.
    var catalogManifest by remember { mutableStateOf<UpdateManifest?>(null) }
    // The flag spans the whole fetch and disables both buttons, so a second refresh cannot be
    // started while one is running.
    var historyLoading by remember { mutableStateOf(false) }
    var historyError by remember { mutableStateOf<String?>(null) }
    val flowState by UpdateFlowController.state.collectAsState()
    // Read once for the life of this composition; it decides whether the install button starts a
    // download directly or runs a fresh check that may open the dialog.
    val stagedInstall = remember { UpdateFlowController.isAvailable() }

    // Maps a catalog result onto the coordinator's check result. A dialog is requested only when
    // the caller asked for one and an update exists: a Check now press with updateAvailable false
    // gives true && false = false, so UpToDate is applied silently.
    fun applyCatalog(result: UpdateCatalogResult, showDialogIfAvailable: Boolean) {
        // The stored check time is re-read for every outcome, including Offline and Failed.
        lastCheckMs = UpdatePrefs.lastCheckEpochMs()
        when (result) {
            is UpdateCatalogResult.Ok -> {
                catalogManifest = result.manifest
                historyError = null
                val check =
                    if (result.updateAvailable) UpdateCheckResult.Available(result.manifest)
                    else UpdateCheckResult.UpToDate
                UpdateUiCoordinator.applyCheckResult(
                    check,
                    showDialogIfAvailable = showDialogIfAvailable && result.updateAvailable,
                )
            }
            // Being offline is not recorded as a history error, so the history card falls back to
            // local entries without the unavailable notice.
            UpdateCatalogResult.Offline -> {
                historyError = null
                UpdateUiCoordinator.applyCheckResult(
                    UpdateCheckResult.SkippedOffline,
                    showDialogIfAvailable = false,
                )
            }
            is UpdateCatalogResult.Failed -> {
                // The failure message is sent to two places: it switches the history wording to
                // unavailable and it reaches the coordinator as Failed.
                historyError = result.message
                UpdateUiCoordinator.applyCheckResult(
                    UpdateCheckResult.Failed(result.message),
                    showDialogIfAvailable = false,
                )
            }
        }
    }

    // Fetches the update catalog and feeds both the status row and the history list.
    fun refreshCatalog(showDialogIfAvailable: Boolean) {
        // Steps run in order: set loading, show Checking, suspend on the fetch, apply the result,
        // then clear loading. The scope belongs to this composition, so leaving the screen cancels
        // a pending fetch.
        scope.launch {
            historyLoading = true
            UpdateUiCoordinator.setSettingsStatus(SettingsUpdateStatus.Checking)
            applyCatalog(AppUpdate.fetchUpdateCatalog(), showDialogIfAvailable)
            historyLoading = false
        }
    }

    // The Unit key makes this automatic check run once when the section enters composition, never
    // on recomposition, and it never asks for a dialog.
    LaunchedEffect(Unit) {
        refreshCatalog(showDialogIfAvailable = false)
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            SectionTitle(text = t(TrKey.SETTINGS_UPDATES_SECTION), isDark = isDark)
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                InfoRow(
                    label = t(TrKey.SETTINGS_ABOUT_BUILD_NUMBER),
                    value = AppBuildInfo.versionBuild,
                    isDark = isDark,
                )
                Spacer(Modifier.height(Dimens.sm))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = t(TrKey.SETTINGS_UPDATES_AUTO),
                            color = DS.textPrimary(isDark),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = t(TrKey.SETTINGS_UPDATES_AUTO_HINT),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Each toggle is persisted at once; nothing in this section schedules or
                    // cancels checks based on the switch.
                    DsSwitch(
                        checked = autoCheck,
                        onCheckedChange = {
                            autoCheck = it
                            UpdatePrefs.setAutoCheckEnabled(it)
                        },
                        isDark = isDark,
                    )
                }

                Spacer(Modifier.height(Dimens.sm))

                // Idle maps to null so no status row is drawn before any check state exists.
                // Available and Error put the version or message into their translated strings.
                val statusView = when (val s = status) {
                    SettingsUpdateStatus.Idle -> null
                    SettingsUpdateStatus.Checking -> UpdateStatusPresentation(
                        Res.drawable.ic_refresh,
                        t(TrKey.SETTINGS_UPDATES_CHECKING),
                        DS.blue600,
                    )
                    SettingsUpdateStatus.UpToDate -> UpdateStatusPresentation(
                        Res.drawable.ic_check,
                        t(TrKey.SETTINGS_UPDATES_UP_TO_DATE),
                        DS.green600,
                    )
                    is SettingsUpdateStatus.Available -> UpdateStatusPresentation(
                        Res.drawable.ic_download,
                        t(TrKey.SETTINGS_UPDATES_AVAILABLE, s.versionSemver),
                        DS.blue600,
                    )
                    SettingsUpdateStatus.Offline -> UpdateStatusPresentation(
                        Res.drawable.ic_alert_triangle,
                        t(TrKey.SETTINGS_UPDATES_NO_NETWORK),
                        DS.warningAmber,
                    )
                    is SettingsUpdateStatus.Error -> UpdateStatusPresentation(
                        Res.drawable.ic_close,
                        t(TrKey.SETTINGS_UPDATES_ERROR, s.message),
                        DS.red600,
                    )
                }
                // The spacer belongs to the status row and is skipped with it, so the Idle state
                // leaves no gap.
                if (statusView != null) {
                    UpdateStatusRow(view = statusView, isDark = isDark)
                    Spacer(Modifier.height(Dimens.xs))
                }

                // formatLastCheck shows a dash until a positive check time has been stored.
                Text(
                    text =
                        t(TrKey.SETTINGS_UPDATES_LAST_CHECK, formatLastCheck(lastCheckMs)),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(Dimens.sm))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unlike the automatic check, this passes showDialogIfAvailable = true, so a
                    // newly found update can open the coordinator's dialog.
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_UPDATES_CHECK_NOW),
                        onClick = { refreshCatalog(showDialogIfAvailable = true) },
                        isDark = isDark,
                        enabled =
                            status !is SettingsUpdateStatus.Checking && !historyLoading,
                    )
                    // The install button appears only while an update is known and no install flow
                    // is running. Once the flow leaves Idle, the button disappears and the panel
                    // below takes over.
                    if (
                        status is SettingsUpdateStatus.Available &&
                        flowState is UpdateFlowState.Idle
                    ) {
                        PrimaryButton(
                            text = t(TrKey.UPDATE_DIALOG_INSTALL),
                            onClick = {
                                // Without a staged installer or a loaded manifest, fall back to a fresh check with dialog.
                                val m = catalogManifest
                                if (stagedInstall && m != null) {
                                    // Uses the manifest from the most recent Ok fetch, which may
                                    // be older than the current status if later fetches failed.
                                    UpdateFlowController.startDownload(m)
                                } else {
                                    refreshCatalog(showDialogIfAvailable = true)
                                }
                            },
                            enabled =
                                status !is SettingsUpdateStatus.Checking && !historyLoading,
                        )
                    }
                }

                // The divider and panel appear for every flow state except Idle.
                if (flowState !is UpdateFlowState.Idle) {
                    Spacer(Modifier.height(Dimens.md))
                    HorizontalDivider(color = DS.border(isDark))
                    Spacer(Modifier.height(Dimens.md))
                    UpdateFlowPanel(state = flowState, isDark = isDark)
                }
            }
        }

        AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            SectionTitle(text = t(TrKey.SETTINGS_UPDATES_HISTORY), isDark = isDark)
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                when {
                    // The loading text shows only while nothing has loaded yet. A refresh that
                    // runs after a manifest exists keeps the old list on screen.
                    historyLoading && catalogManifest == null -> {
                        Text(
                            text = t(TrKey.SETTINGS_UPDATES_CHECKING),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // With no manifest (not yet fetched, offline, or failed), local entries are
                    // shown. historyError decides the wording when there are none: a failed fetch
                    // gives unavailable, while offline or not yet fetched gives empty.
                    catalogManifest == null -> {
                        val localEntries = UpdateHistoryEntries.forDisplay(null)
                        if (localEntries.isEmpty()) {
                            Text(
                                text =
                                    if (historyError != null) {
                                        t(TrKey.SETTINGS_UPDATES_HISTORY_UNAVAILABLE)
                                    } else {
                                        t(TrKey.SETTINGS_UPDATES_HISTORY_EMPTY)
                                    },
                                color = DS.textMuted(isDark),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // When local entries exist but the fetch failed, a small notice above
                            // the list marks the remote history as unavailable.
                            if (historyError != null) {
                                Text(
                                    text = t(TrKey.SETTINGS_UPDATES_HISTORY_UNAVAILABLE),
                                    color = DS.textMuted(isDark),
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(bottom = 8.dp),
                                )
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Dividers go between entries and never before the first, and only
                                // the first entry (index 0) starts expanded.
                                localEntries.forEachIndexed { index, entry ->
                                    if (index > 0) {
                                        HorizontalDivider(
                                            color = DS.border(isDark),
                                        )
                                    }
                                    ChangelogEntryRow(
                                        entry = entry,
                                        isEnglish = isEnglish,
                                        isDark = isDark,
                                        initiallyExpanded = index == 0,
                                    )
                                }
                            }
                        }
                    }
                    else -> {
                        // The loaded manifest is passed to forDisplay; its entries are laid out
                        // the same way as the local list, first one expanded.
                        val entries = UpdateHistoryEntries.forDisplay(catalogManifest)
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            entries.forEachIndexed { index, entry ->
                                if (index > 0) {
                                    HorizontalDivider(
                                        color = DS.border(isDark),
                                    )
                                }
                                ChangelogEntryRow(
                                    entry = entry,
                                    isEnglish = isEnglish,
                                    isDark = isDark,
                                    initiallyExpanded = index == 0,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChangelogEntryRow(
    entry: UpdateChangelogEntry,
    isEnglish: Boolean,
    isDark: Boolean,
    initiallyExpanded: Boolean,
) {
    // Keying on versionSemver resets the expanded state to initiallyExpanded when a different
    // version lands in this slot, instead of carrying the previous entry's state over.
    var expanded by remember(entry.versionSemver) { mutableStateOf(initiallyExpanded) }
    // The notes language follows the app language flag; any non-English language passes false.
    val notes = entry.releaseNotes(isEnglish)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The whole header row is the toggle target, not only the chevron.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = entry.displayVersion(),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The date line is omitted when blank, so the header shrinks to just the version.
                if (entry.publishedAt.isNotBlank()) {
                    Text(
                        text = entry.publishedAt,
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The chevron points down when collapsed and is rotated 180 degrees when expanded.
            Icon(
                painter = painterResource(Res.drawable.ic_chevron_down),
                contentDescription = null,
                modifier =
                    Modifier
                        .size(18.dp)
                        .rotate(if (expanded) 180f else 0f),
                tint = DS.textMuted(isDark),
            )
        }
        // Expanded entries show their notes, or a muted placeholder when blank. Collapsed entries
        // show an expand hint only when there are notes to reveal; otherwise they show the same
        // placeholder, so an entry without notes reads alike in both states.
        if (expanded) {
            Text(
                text =
                    if (notes.isBlank()) {
                        t(TrKey.SETTINGS_UPDATES_HISTORY_NO_NOTES)
                    } else {
                        notes
                    },
                color = if (notes.isBlank()) DS.textMuted(isDark) else DS.textSub(isDark),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            if (notes.isNotBlank()) {
                Text(
                    text = t(TrKey.SETTINGS_UPDATES_HISTORY_EXPAND_HINT),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                Text(
                    text = t(TrKey.SETTINGS_UPDATES_HISTORY_NO_NOTES),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The green match is by color equality with DS.green600, and in this file only the UpToDate
 * presentation uses that color, so only that row changes tint on dark themes.
 */
@Composable
private fun UpdateStatusRow(view: UpdateStatusPresentation, isDark: Boolean) {
    // The success green is lightened on dark backgrounds; other colors are used as is.
    val tint =
        if (view.color == DS.green600) {
            if (isDark) DS.green400 else DS.green600
        } else {
            view.color
        }
    // Top alignment keeps the icon beside the first line when a long error message wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            painter = painterResource(view.icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
        // The weight lets the text take the remaining width and wrap, rather than pushing past the
        // row's edge.
        Text(
            text = view.text,
            color = tint,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Turns a stored epoch-millisecond value into local day.month.year 24-hour text using the default
 * locale and time zone. Zero or negative means no check was recorded, so ms = 0 returns the dash.
 */
private fun formatLastCheck(ms: Long): String {
    if (ms <= 0) return "—"
    val pattern = "dd.MM.yyyy HH:mm"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
}
