/*
 * Renders the audit log screen: a toolbar with an action filter, refresh, clear and export
 * controls, an optional integrity warning banner, and a scrolling table of log entries.
 * AuditScreen reads the entries and the chain-check result from AuditLogger into remembered
 * Compose state, derives the visible list from the action filter, and hands each entry to
 * AuditEntryRow, whose fixed column widths mirror the table's header row. Refresh and a confirmed
 * clear re-read both values from AuditLogger, while export reads the full log again and passes it
 * to AuditExporter, reporting the outcome through setExportStatus. Whether the integrity banner is
 * hidden is kept in Settings, so that choice outlives the screen.
 */
package com.garvimex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditEntry
import com.garvimex.audit.AuditLogger
import com.garvimex.common.dateTimeString
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DangerButton
import com.garvimex.theme.DsAuditColors
import com.garvimex.theme.DsDropdownMenu
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.localThemeIsDark
import com.garvimex.ui.PlatformVerticalScrollbar
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import com.russhwolf.settings.Settings

import java.io.File
import kotlin.text.Charsets

/**
 * Shared height for the toolbar controls, so the buttons line up in one row.
 */
private val AuditToolbarControlHeight = 40.dp

/**
 * Horizontal-only padding for the toolbar buttons; vertical padding is zero because their height
 * is fixed by auditToolbarButtonHeight.
 */
private val AuditToolbarButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)

/**
 * Wraps a read-only text field and an exposed dropdown menu into one filter control. The caller
 * owns the expanded flag: the box reports taps through onExpandedChange, and a dismiss outside the
 * menu calls onExpandedChange(false). menuContent supplies the items, and each item's onClick must
 * close the menu itself, as the action filter in AuditScreen does by setting its expanded flag to
 * false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuditToolbarFilterDropdown(
    value: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    menuContent: @Composable ColumnScope.() -> Unit
) {
    // The box turns a tap on the anchored field into onExpandedChange(!expanded), so the field
    // opens and closes the menu without any click handler of its own.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        modifier = modifier
    ) {
        // Container, border and text colors switch with isDark, while the focused border and the
        // cursor keep one accent color in both themes.
        val textFieldColors = OutlinedTextFieldDefaults.colors(
            unfocusedContainerColor = if (isDark) Color(0xFF0A1128) else Color.White,
            focusedContainerColor = if (isDark) Color(0xFF0A1128) else Color.White,
            unfocusedBorderColor = if (isDark) Color(0xFF334155) else Color(0xFFCBD5E1),
            focusedBorderColor = Color(0xFF137FEC),
            unfocusedTextColor = if (isDark) Color(0xFFF8FAFC) else Color(0xFF0F172A),
            focusedTextColor = if (isDark) Color(0xFFF8FAFC) else Color(0xFF0F172A),
            cursorColor = Color(0xFF137FEC)
        )
        // Read-only field acting as the anchor for the dropdown menu
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            colors = textFieldColors,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
        )
        // The menu's width and position come from the field marked with menuAnchor above; without
        // that anchor the menu has nothing to attach to.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier.background(
                if (isDark) Color(0xFF0A1128) else Color(0xFFF1F5F9),
                shape = RoundedCornerShape(12.dp)
            ),
            containerColor = if (isDark) Color(0xFF0A1128) else Color.White,
            border = BorderStroke(
                1.dp,
                if (isDark) Color(0xFF334155) else Color(0xFFE2E8F0)
            ),
            shadowElevation = 8.dp,
            content = menuContent
        )
    }
}

/**
 * Both height and defaultMinSize are set to the same 40 dp, so a button cannot grow past or shrink
 * below the toolbar's control height.
 */
private fun Modifier.auditToolbarButtonHeight(): Modifier =
    this.height(AuditToolbarControlHeight).defaultMinSize(minHeight = AuditToolbarControlHeight)

/**
 * Draws one table row. Its column widths of 52, 160 and 180 dp, the weighted description and 72 dp
 * must stay equal to the header row in AuditScreen, or the cells drift out from under their
 * headings.
 */
@Composable
private fun AuditEntryRow(entry: AuditEntry, isDark: Boolean) {
    // A row whose own integrity check failed gets a red tint at 8% alpha; every other row stays
    // transparent, so a single bad entry stands out in a long list.
    val rowBg = if (!entry.integrityOk) DS.red600.copy(alpha = 0.08f) else Color.Transparent
    val textColor = DS.textPrimary(isDark)
    val mutedColor = DS.textMuted(isDark)
    Row(
        Modifier.fillMaxWidth().background(rowBg)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            entry.id.toString(),
            modifier = Modifier.width(52.dp),
            color = mutedColor,
            style = MaterialTheme.typography.bodySmall,
        )
        // The timestamp is formatted by dateTimeString and drawn in a monospace font, so digits
        // line up from row to row.
        Text(
            entry.timestamp.dateTimeString(),
            modifier = Modifier.width(160.dp),
            color = textColor,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
        // Each action's text color comes from actionColor, so the same action looks the same in
        // every row.
        Text(
            entry.action.displayName,
            modifier = Modifier.width(180.dp),
            color = actionColor(entry.action),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        // The description takes all the width the fixed columns leave over, which keeps the status
        // column pinned to the right edge.
        Text(
            entry.detail,
            modifier = Modifier.weight(1f),
            color = textColor,
            style = MaterialTheme.typography.bodySmall,
        )
        // Integrity indicator
        val statusColor = if (entry.integrityOk) DS.green600 else DS.red600
        // The status cell depends only on the entry's own integrityOk flag, not on the whole-chain
        // result shown in the screen header.
        Text(
            if (entry.integrityOk) "OK" else "⚠ Ошибка",
            modifier = Modifier.width(72.dp),
            color = statusColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Thin delegate that keeps the row code from depending on DsAuditColors directly.
 */
private fun actionColor(action: AuditAction): Color = DsAuditColors.actionColor(action)

@Composable
private fun auditExportFormatLabel(format: AuditExportFormat): String = when (format) {
    AuditExportFormat.CSV -> t(TrKey.AUDIT_EXPORT_FORMAT_CSV)
    AuditExportFormat.JSON -> t(TrKey.AUDIT_EXPORT_FORMAT_JSON)
    AuditExportFormat.PDF -> "PDF"
}

@Composable
private fun ExposedDropdownMenuBoxScope.AuditToolbarFilterDropdownContent(
    value: String,
    isDark: Boolean,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    menuContent: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .menuAnchor(
                type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                enabled = true,
            )
            .fillMaxWidth()
            .height(AuditToolbarControlHeight)
            .clip(Radius.controlShape)
            .border(
                1.dp,
                if (expanded) DS.blue600 else DS.border(isDark),
                Radius.controlShape,
            )
            .background(DS.surface(isDark), Radius.controlShape)
            .padding(start = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            color = DS.textPrimary(isDark),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
    }
    DsExposedDropdownMenu(
        expanded = expanded,
        onDismissRequest = { onExpandedChange(false) },
        isDark = isDark,
        content = menuContent,
    )
}

private fun Settings.hideIntegrityBanner(
    keyHideIntegrityBanner: String,
    integrityBannerHidden: MutableState<Boolean>,
) {
    integrityBannerHidden.value = true
    putBoolean(keyHideIntegrityBanner, true)
}

private fun selectFilterAction(
    action: AuditAction?,
    filterAction: MutableState<AuditAction?>,
    filterExpanded: MutableState<Boolean>,
) {
    filterAction.value = action
    filterExpanded.value = false
}

// Stores the status and also shows it as a toast unless it is blank.
private fun setExportStatus(exportStatus: MutableState<String>, msg: String) {
    exportStatus.value = msg
    if (msg.isNotBlank()) {
        ActionToastController.show(
            message = msg,
        )
    }
}

/**
 * Audit log screen. State is read from AuditLogger once, in the first composition, and after that
 * only the refresh button and a confirmed clear update allEntries and chainOk, so entries written
 * elsewhere while the screen is open appear only after a refresh.
 */
@Composable
fun AuditScreen() {
    // localThemeIsDark holds a State, and the by-delegate makes this composable recompose whenever
    // the theme flips.
    val isDark       by localThemeIsDark.current
    var allEntries   by remember { mutableStateOf(AuditLogger.entries()) }
    // Result of checking the whole entry chain; it drives the header summary text and color and
    // decides whether the integrity banner is shown.
    var chainOk      by remember { mutableStateOf(AuditLogger.verifyChain()) }
    var filterAction by remember { mutableStateOf<AuditAction?>(null) }
    val settings = remember { Settings() }
    // The same key is read just below for the banner's starting state and written by the banner's
    // hide button, so the two must stay the same string.
    val KEY_HIDE_INTEGRITY_BANNER = "audit.hideIntegrityWarningBanner"
    // Starts hidden if an earlier session already hid the banner; the default is false, so the
    // banner shows until the user hides it.
    var integrityBannerHidden by remember { mutableStateOf(settings.getBoolean(KEY_HIDE_INTEGRITY_BANNER, false)) }
    var filterFrom by remember { mutableStateOf("") }
    var filterTo   by remember { mutableStateOf("") }
    // Kept as a MutableState object, not only as a delegate, so setExportStatus can receive it and
    // write to it from inside the export menu's click lambdas.
    val exportStatusState = remember { mutableStateOf("") }
    var exportStatus by exportStatusState
    var filterExpanded by remember { mutableStateOf(false) }
    var exportMenuExpanded by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    // Translated strings are read here, in composition, because t is a composable call and cannot
    // run inside the onClick lambdas that build the export messages.
    val allActionsText = t(TrKey.AUDIT_ALL_ACTIONS)
    val exportTitleText = t(TrKey.AUDIT_EXPORT_TITLE)
    val savedPrefix = t(TrKey.AUDIT_SAVED_PREFIX)
    val errorPrefix = t(TrKey.AUDIT_ERROR_PREFIX)

    // Recomputed only when one of the listed keys changes. A null filterAction keeps every entry;
    // otherwise only entries whose action equals filterAction remain, in the order AuditLogger
    // returned them.
    val entries = remember(allEntries, filterAction, filterFrom, filterTo) {
        allEntries.filter { e -> filterAction == null || e.action == filterAction }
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
                // The count is that of the filtered list, not of the whole log: with 120 entries
                // and a filter matching 7 of them, the summary shows 7.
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
                // The field shows the chosen action's display name, or the all-actions text when
                // no filter is set.
                AuditToolbarFilterDropdown(
                    value = filterAction?.displayName ?: allActionsText,
                    expanded = filterExpanded,
                    onExpandedChange = { filterExpanded = it },
                    isDark = isDark,
                    modifier = Modifier.width(220.dp),
                ) {
                    // The all-actions item clears the filter and closes the menu itself, because
                    // the dropdown wrapper leaves closing to its items.
                    DropdownMenuItem(
                        text = { Text(allActionsText, style = MaterialTheme.typography.bodySmall) },
                        onClick = { filterAction = null; filterExpanded = false },
                    )
                    // One item for each value of AuditAction.entries, so a new action appears in
                    // the filter with no change here.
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
                // The reset button exists only while a filter is active, so it never shows as a
                // control that does nothing.
                if (filterAction != null) {
                    SecondaryButton(
                        text = t(TrKey.AUDIT_RESET_FILTER),
                        onClick = { filterAction = null },
                        isDark = isDark,
                        modifier = Modifier.auditToolbarButtonHeight(),
                        contentPadding = AuditToolbarButtonPadding,
                    )
                }
                // Re-reads the log and re-checks the chain in one click so the table and the
                // header cannot disagree; it also clears the stored export message.
                SecondaryButton(
                    text = t(TrKey.CHART_REFRESH),
                    onClick = { allEntries = AuditLogger.entries(); chainOk = AuditLogger.verifyChain(); exportStatus = "" },
                    isDark = isDark,
                    modifier = Modifier.auditToolbarButtonHeight(),
                    contentPadding = AuditToolbarButtonPadding,
                )
                // This button only opens the confirmation dialog; the log is cleared only from the
                // dialog's confirm button.
                DangerButton(
                    text = t(TrKey.AUDIT_CLEAR_LOG),
                    onClick = { showClearConfirm = true },
                    isDark = isDark,
                    modifier = Modifier.auditToolbarButtonHeight(),
                    contentPadding = AuditToolbarButtonPadding,
                )
                // The Box gives the export menu a parent to anchor to, so it opens at the export
                // button.
                Box {
                    PrimaryButton(
                        text = t(TrKey.AUDIT_EXPORT_LOG),
                        onClick = { exportMenuExpanded = true },
                        modifier = Modifier.auditToolbarButtonHeight(),
                        contentPadding = AuditToolbarButtonPadding,
                    )
                    // Closing by a tap outside only hides the menu; no export runs.
                    DsDropdownMenu(
                        expanded = exportMenuExpanded,
                        onDismissRequest = { exportMenuExpanded = false },
                        isDark = isDark,
                    ) {
                        // One menu item for each export format. The click reads the whole log
                        // again from AuditLogger, so every export holds all entries whatever
                        // filter is active on screen.
                        AuditExportFormat.entries.forEach { format ->
                            DropdownMenuItem(
                                text = {
                                    Text(auditExportFormatLabel(format), style = MaterialTheme.typography.bodySmall)
                                },
                                onClick = {
                                    val rows = AuditLogger.entries()
                                    val result = when (format) {
                                        // All three formats get the same rows, the same fixed
                                        // organization name and the same translated title, and
                                        // differ only in the exporter method called.
                                        AuditExportFormat.CSV -> AuditExporter.exportCsv(rows, "Acme Instruments", exportTitleText)
                                        AuditExportFormat.JSON -> AuditExporter.exportJson(rows, "Acme Instruments", exportTitleText)
                                        AuditExportFormat.PDF -> AuditExporter.exportPdf(rows, "Acme Instruments", exportTitleText)
                                    }
                                    if (result.ok) {
                                        // The message stays until the next export, refresh or
                                        // clear; it is also shown as a toast.
                                        setExportStatus(exportStatusState, "$savedPrefix ${result.fileName}")
                                    } else {
                                        // A failed result with no error text still gives a
                                        // message: the error prefix, a space and a fixed fallback.
                                        // A success with fileName audit.csv gives the saved
                                        // prefix, a space and audit.csv.
                                        setExportStatus(exportStatusState, "$errorPrefix ${result.error ?: "Unknown error"}")
                                    }
                                    exportMenuExpanded = false
                                },
                            )
                        }
                    }
                }
            }
        }

        // The dialog is in the composition only while showClearConfirm is true; a tap outside it
        // or the cancel button sets the flag to false and removes it.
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
                            text = t(TrKey.SETTINGS_CANCEL),
                            onClick = { showClearConfirm = false },
                            isDark = isDark,
                            modifier = Modifier.weight(1f).height(44.dp),
                        )
                        // The dialog is closed first, then the log is cleared and read back. The
                        // chain is checked again after the clear rather than assumed OK, and the
                        // filter is dropped so the table does not filter the emptied log by a
                        // stale action.
                        PrimaryButton(
                            text = t(TrKey.AUDIT_CLEAR_CONFIRM),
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

        // The banner needs both a broken chain and a flag that was never set. Once hidden it stays
        // hidden in later sessions too, even for a chain broken afresh, because the flag is stored
        // and is never set back to false here.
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
                Spacer(Modifier.weight(1f))
                // The flag is written to Settings and to local state together, so the banner
                // disappears at once and stays gone after the screen is rebuilt.
                SecondaryButton(
                    text = t(TrKey.AUDIT_HIDE),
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
                // The header cells use the same widths as AuditEntryRow, which is what keeps each
                // heading above its column.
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

            // The empty message shows both when the log has no entries and when the active filter
            // matches none of them.
            if (entries.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(t(TrKey.AUDIT_NO_RECORDS), color = DS.textMuted(isDark), style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // The one list state is shared by the LazyColumn and the scrollbar, so dragging
                // either one moves the other.
                val lazyListState = rememberLazyListState()
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The 10 dp end padding leaves room for the scrollbar, which is drawn over the
                    // list's right edge.
                    LazyColumn(
                        state = lazyListState,
                        modifier = Modifier.fillMaxSize().padding(end = 10.dp),
                    ) {
                        // The key joins id and checksum, so an entry whose checksum differs after
                        // a refresh is treated as a new item rather than a changed one.
                        items(entries, key = { "${it.id}-${it.checksum}" }) { entry ->
                            AuditEntryRow(entry, isDark)
                        }
                    }
                    PlatformVerticalScrollbar(
                        lazyListState = lazyListState,
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    )
                }
            }
        }
    }
}
