/*
 * Shows the audit log as a filterable table with a header that reports whether the log's chain
 * check passes, and gives toolbar actions to refresh, clear and export the log. Entries and the
 * chain result are loaded once into remembered state and reloaded only by Refresh or by confirming
 * Clear. The visible list is derived from that state and the chosen action filter. Export reads
 * the log again from `AuditLogger`, and a dismissible warning banner appears while the chain check
 * fails, with its hidden flag stored in `Settings`.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditExportFormat
import com.garvimex.audit.AuditLogger
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DangerButton
import com.garvimex.theme.DsDropdownMenu
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.localThemeIsDark
import com.garvimex.ui.PlatformVerticalScrollbar
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import com.russhwolf.settings.Settings

/**
 * All state lives in `remember` slots, so it survives recomposition but resets when the screen
 * leaves composition. Each toolbar and dialog handler changes these slots directly, and the table
 * re-renders from them.
 */
@Composable
fun AuditScreen() {
    val isDark       by localThemeIsDark.current
    // This is taken once, at the first composition. Entries that `AuditLogger` records later do
    // not appear until Refresh or Clear assigns a new list.
    var allEntries   by remember { mutableStateOf(AuditLogger.entries()) }
    // This is computed once, like `allEntries`, and recomputed in the same handlers. It drives the
    // header colour, the header status text and the warning banner.
    var chainOk      by remember { mutableStateOf(AuditLogger.verifyChain()) }
    // A null value means no filter is set, and every entry is shown.
    var filterAction by remember { mutableStateOf<AuditAction?>(null) }
    // The instance is remembered so the same `Settings` object is used for reading the flag here
    // and for writing it when the banner's hide button is pressed.
    val settings = remember { Settings() }
    val KEY_HIDE_INTEGRITY_BANNER = "audit.hideIntegrityWarningBanner"
    // The flag is read from `Settings` when the screen is first composed, so a hide chosen earlier
    // stays in effect. Nothing in this screen writes false back, so once hidden the banner stays
    // off even for later chain failures.
    var integrityBannerHidden by remember { mutableStateOf(settings.getBoolean(KEY_HIDE_INTEGRITY_BANNER, false)) }
    var filterFrom by remember { mutableStateOf("") }
    var filterTo   by remember { mutableStateOf("") }
    var exportStatus by remember { mutableStateOf("") }
    var filterExpanded by remember { mutableStateOf(false) }
    var exportMenuExpanded by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    // These strings are read during composition so the click handlers below can use the captured
    // values.
    val allActionsText = t(TrKey.AUDIT_ALL_ACTIONS)
    val exportTitleText = t(TrKey.AUDIT_EXPORT_TITLE)
    val savedPrefix = t(TrKey.AUDIT_SAVED_PREFIX)
    val errorPrefix = t(TrKey.AUDIT_ERROR_PREFIX)

    // The filtered list is recomputed only when one of the keys changes. For example, if
    // `allEntries` holds 50 rows and 7 of them have the selected action, `entries` has 7 rows, and
    // the header count shows 7, not 50.
    val entries = remember(allEntries, filterAction, filterFrom, filterTo) {
        allEntries.filter { e ->
            val matchAction = filterAction == null || e.action == filterAction
            matchAction
        }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // ── Заголовок и toolbar ───────────────────────────────────────────
        Row(
            modifier = Modifier
                .padding(bottom = 14.dp)
                .fillMaxWidth()
                .proOnboardingTarget(ProOnboardingTarget.AuditToolbar),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    t(TrKey.AUDIT_TITLE),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                // The count is the size of the filtered list, not of the whole log. The status
                // part shows "OK" when `chainOk` is true and the broken-integrity text otherwise,
                // and the colour follows the same flag.
                Text(
                    text = t(TrKey.AUDIT_HEADER_SUMMARY_FMT, entries.size, if (chainOk) "OK" else t(TrKey.AUDIT_INTEGRITY_BROKEN)),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (chainOk) DS.green600 else DS.red600,
                )
            }

            // Фильтры
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                Text(
                    t(TrKey.AUDIT_FILTER_LABEL),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark),
                )
                // The dropdown shows the chosen action's `displayName`, or the "all actions" text
                // while the filter is null. Each item closes the menu after it sets the filter.
                AuditToolbarFilterDropdown(
                    label = filterAction?.displayName ?: allActionsText,
                    expanded = filterExpanded,
                    onExpandedChange = { filterExpanded = it },
                    isDark = isDark,
                    modifier = Modifier.width(220.dp),
                ) {
                    // Choosing this item sets the filter back to null, which has the same effect
                    // as the reset button.
                    DropdownMenuItem(
                        text = { Text(allActionsText, style = MaterialTheme.typography.bodySmall) },
                        onClick = { filterAction = null; filterExpanded = false },
                    )
                    // One item is built per `AuditAction` enum constant, so a new constant appears
                    // in the menu without any change here.
                    AuditAction.entries.forEach { action ->
                        DropdownMenuItem(
                            text = { Text(action.displayName, style = MaterialTheme.typography.bodySmall) },
                            onClick = {
                                filterAction = action
                                filterExpanded = false
                            },
                        )
                    }
                }
                // The reset button is shown only while a filter is set, and it clears the filter
                // without touching the loaded entries.
                if (filterAction != null) {
                    SecondaryButton(
                        label = t(TrKey.AUDIT_RESET_FILTER),
                        onClick = { filterAction = null },
                        isDark = isDark,
                        modifier = auditToolbarButtonHeight(Modifier),
                        contentPadding = AuditToolbarButtonPadding,
                    )
                }
                // The log and the chain check are reloaded together, so the list and the integrity
                // status always come from the same read. The old export status is also cleared.
                SecondaryButton(
                    label = t(TrKey.CHART_REFRESH),
                    onClick = { allEntries = AuditLogger.entries(); chainOk = AuditLogger.verifyChain(); exportStatus = "" },
                    isDark = isDark,
                    modifier = auditToolbarButtonHeight(Modifier),
                    contentPadding = AuditToolbarButtonPadding,
                )
                // This only opens the confirmation dialog. The log is cleared by the dialog's
                // confirm button.
                DangerButton(
                    label = t(TrKey.AUDIT_CLEAR_LOG),
                    onClick = { showClearConfirm = true },
                    isDark = isDark,
                    modifier = auditToolbarButtonHeight(Modifier),
                    contentPadding = AuditToolbarButtonPadding,
                )
                Box {
                    PrimaryButton(
                        label = t(TrKey.AUDIT_EXPORT_LOG),
                        onClick = { exportMenuExpanded = true },
                        modifier = auditToolbarButtonHeight(Modifier),
                        contentPadding = AuditToolbarButtonPadding,
                    )
                    DsDropdownMenu(
                        expanded = exportMenuExpanded,
                        onDismissRequest = { exportMenuExpanded = false },
                        isDark = isDark,
                    ) {
                        // Export reads `AuditLogger.entries()` afresh at click time. It therefore
                        // covers the whole current log, ignoring both the action filter and any
                        // rows not yet loaded into `allEntries`.
                        AuditExportFormat.entries.forEach { format ->
                            DropdownMenuItem(
                                text = {
                                    Text(auditExportFormatLabel(format), style = MaterialTheme.typography.bodySmall)
                                },
                                onClick = {
                                    val rows = AuditLogger.entries()
                                    val result = when (format) {
                                        // The `when` is used as an expression over the enum, so
                                        // Kotlin requires a branch for every `AuditExportFormat`.
                                        // Adding a format fails to compile until it gets a branch
                                        // here.
                                        AuditExportFormat.CSV -> AuditExporter.exportCsv(rows, "Acme Instruments", exportTitleText)
                                        AuditExportFormat.JSON -> AuditExporter.exportJson(rows, "Acme Instruments", exportTitleText)
                                        AuditExportFormat.PDF -> AuditExporter.exportPdf(rows, "Acme Instruments", exportTitleText)
                                    }
                                    if (result.ok) {
                                        // On success, the status combines the localized saved
                                        // prefix with the file name reported by the exporter.
                                        exportStatus = "$savedPrefix ${result.fileName}"
                                    } else {
                                        // When the exporter reports a failure but gives no
                                        // message, a fixed fallback text is used so the status is
                                        // never just the prefix.
                                        exportStatus = "$errorPrefix ${result.error ?: "Unknown error"}"
                                    }
                                    exportMenuExpanded = false
                                },
                            )
                        }
                    }
                }
            }
        }

        // The dialog is composed only while the flag is true. Dismissing it outside the buttons
        // and pressing Cancel both just reset the flag.
        if (showClearConfirm) {
            Dialog(onDismissRequest = { showClearConfirm = false }) {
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
                        text = t(TrKey.AUDIT_CLEAR_TITLE),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = DS.textPrimary(isDark),
                    )
                    Text(
                        text = t(TrKey.AUDIT_CLEAR_TEXT),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textMuted(isDark),
                        lineHeight = 19.sp,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SecondaryButton(
                            label = t(TrKey.SETTINGS_CANCEL),
                            onClick = { showClearConfirm = false },
                            isDark = isDark,
                            modifier = Modifier.weight(1f).height(44.dp),
                        )
                        // The dialog is closed first, then the log is cleared and reloaded, and
                        // then the chain is checked again on the emptied log. The filter is reset
                        // so the empty table is not hiding rows behind a stale action choice.
                        PrimaryButton(
                            label = t(TrKey.AUDIT_CLEAR_CONFIRM),
                            onClick = {
                                showClearConfirm = false
                                AuditLogger.clearAll()
                                allEntries = AuditLogger.entries()
                                chainOk = AuditLogger.verifyChain()
                                filterAction = null
                                exportStatus = ""
                            },
                            modifier = Modifier.weight(1f).height(44.dp),
                        )
                    }
                }
            }
        }

        // The banner needs both a failing chain check and a banner that has not been hidden.
        // Refresh or Clear can make it disappear once the check passes again.
        if (!chainOk && !integrityBannerHidden) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .background(DS.red600.copy(alpha = 0.12f), Radius.cardShape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "⚠", color = DS.red600, fontSize = 16.sp)
                Text(
                    text = t(TrKey.AUDIT_CHAIN_BROKEN_BANNER),
                    color = DS.red600,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The spacer takes the free width in the row, which pushes the hide button to the
                // right edge.
                Spacer(Modifier.weight(1f))
                // The flag is written to `Settings` before the state changes, so the hide persists
                // beyond this composition.
                SecondaryButton(
                    label = t(TrKey.AUDIT_HIDE),
                    onClick = {
                        settings.putBoolean(KEY_HIDE_INTEGRITY_BANNER, true)
                        integrityBannerHidden = true
                    },
                    isDark = isDark,
                )
            }
        }

        // ── Таблица ───────────────────────────────────────────────────────
        AppCard(
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .proOnboardingTarget(ProOnboardingTarget.AuditLog),
            0.dp,
        ) {
            // Заголовок
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.container(isDark))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The header cells use fixed widths except Description, which takes the remaining
                // width through `weight(1f)`.
                Text(t(TrKey.AUDIT_COL_ID), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(52.dp))
                Text(t(TrKey.AUDIT_COL_TIME), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(160.dp))
                Text(t(TrKey.AUDIT_COL_ACTION), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(180.dp))
                Text(t(TrKey.AUDIT_COL_DESCRIPTION), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                Text(t(TrKey.AUDIT_COL_STATUS), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(72.dp))
            }
            HorizontalDivider(color = DS.border(isDark))

            // With no matching rows, a message replaces the list. This happens for both an empty
            // log and a filter that matches nothing.
            if (entries.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(t(TrKey.AUDIT_NO_RECORDS), color = DS.textMuted(isDark), style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // The list state is remembered inside the non-empty branch. When the list becomes
                // empty and then fills again, the scroll position starts from the top.
                val lazyListState = rememberLazyListState()
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The 10.dp end padding leaves room for the scrollbar, which overlays the
                    // right edge of the same `Box`.
                    LazyColumn(
                        state = lazyListState,
                        modifier = Modifier.fillMaxSize().padding(end = 10.dp),
                    ) {
                        // The key joins `id` and `checksum`, so two rows that share an id but
                        // differ in checksum still get distinct keys. Keys must be unique within a
                        // `LazyColumn`, and two rows with the same id and checksum would break
                        // this list.
                        items(entries, key = { "${it.id}-${it.checksum}" }) { entry ->
                            AuditEntryRow(entry, isDark)
                        }
                    }
                    // The scrollbar is given the same `lazyListState` as the list, so it tracks
                    // and drives the list's scroll position.
                    PlatformVerticalScrollbar(
                        state = lazyListState,
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    )
                }
            }
        }
    }
}
