/*
 * Renders the connect auto-save settings as a summary line with a Configure button, and as a
 * bottom sheet where the settings are edited. Both the summary and the sheet read
 * ConnectAutoSavePrefs directly. The sheet copies every preference into its own MutableState
 * drafts when it opens. The drafts change only inside the sheet, and Save writes them all back in
 * one applyAll call. Closing the sheet, with or without saving, bumps a counter that makes the
 * section recompute its summary. The sheet's drafts exist only while it is visible, so each
 * opening starts again from the stored preferences.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.StoragePaths
import com.garvimex.TrKey
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.chooseDirectory
import com.garvimex.common.AppLanguage
import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.openDirectory
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppCard
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.DsBottomSheet
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.dsRoundedHoverClickable
import com.garvimex.ui.PlatformVerticalScrollbar
import com.garvimex.ui.report.ReportExportKind
import com.garvimex.ui.report.ReportMetadataIdentityFields
import java.io.File

/**
 * Embedded mode shows only the body with the short hint. Otherwise the body is wrapped in a card
 * with a section title and an inner container. The sheet is always called after either layout, and
 * it draws nothing until showSheet is true.
 */
@Composable
fun ConnectAutoSaveSettingsSection(
    isDark: Boolean,
    appLang: AppLanguage,
    embedded: Boolean = false
) {
    var showSheet by remember { mutableStateOf(false) }
    // Bumped when the sheet closes so the summary is read again.
    var summaryTick by remember { mutableStateOf(0) }
    // The prefs are plain reads, not Compose state, so saving them causes no recomposition. The
    // summary is rebuilt only when summaryTick or the language changes. Without the tick bump in
    // onDismiss, the card would keep showing the status from before the edit.
    val summary = remember(summaryTick, appLang) { connectAutoSaveStatusSummary(appLang) }
    // Passed to the body so it can tell the all-off summary apart by string equality. The summary
    // function returns exactly this string when both ECL and reports are off.
    val statusOff = I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_OFF)

    if (embedded) {
        ConnectAutoSaveSettingsBody(
            isDark = isDark,
            summary = summary,
            statusOff = statusOff,
            shortHint = true,
            onConfigure = remember { { showSheet = true } }
        )
    } else {
        AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            SectionTitle(
                text = t(TrKey.CONNECT_AUTOSAVE_SECTION),
                isDark = isDark
            )
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                ConnectAutoSaveSettingsBody(
                    isDark = isDark,
                    summary = summary,
                    statusOff = statusOff,
                    shortHint = false,
                    onConfigure = remember { { showSheet = true } }
                )
            }
        }
    }

    // This is the single close path. The sheet's close control and the save action both call it,
    // so the summary is reread even when the user closes without saving.
    val onDismiss = remember {
        {
            showSheet = false
            summaryTick += 1
        }
    }

    ConnectAutoSaveSettingsSheet(
        visible = showSheet,
        isDark = isDark,
        appLang = appLang,
        onDismiss = onDismiss
    )
}

@Composable
private fun ConnectAutoSaveSettingsBody(
    isDark: Boolean,
    summary: String,
    statusOff: String,
    shortHint: Boolean,
    onConfigure: () -> Unit,
) {
    // The embedded layout uses the shorter card hint and a smaller bottom gap (8 dp against 10
    // dp).
    val hint = if (shortHint) t(TrKey.CONNECT_AUTOSAVE_CARD_HINT) else t(TrKey.CONNECT_AUTOSAVE_HINT)
    Text(
        hint,
        style = MaterialTheme.typography.bodySmall,
        color = DS.textMuted(isDark),
        modifier = Modifier.padding(bottom = if (shortHint) 8.dp else 10.dp),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text is muted only when summary equals statusOff, which is the off state. Any active
        // state, for example ECL alone, uses the primary colour. The weight and two-line ellipsis
        // keep the Configure button from being pushed off the row.
        Text(
            summary,
            style = MaterialTheme.typography.bodyMedium,
            color = if (summary == statusOff) DS.textMuted(isDark) else DS.textPrimary(isDark),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        PrimaryButton(
            text = t(TrKey.CONNECT_AUTOSAVE_CONFIGURE),
            onClick = onConfigure,
        )
    }
}

/**
 * Builds the summary from the stored prefs, not the sheet drafts, joining the active parts with "
 * · " in a fixed order: ECL, reports, all USB. The reports flag comes from shouldRunReports(),
 * while the sheet edits autoSaveReports(). For example, with ECL on, reports on with Pdf and Xls
 * in Modern layout, and all-USB on, the result is the ECL label, then the reports text filled with
 * "PDF label, XLS label (Modern label)", then the all-USB label.
 */
private fun connectAutoSaveStatusSummary(appLang: AppLanguage): String {
    val ecl = ConnectAutoSavePrefs.autoSaveEcl()
    val reports = ConnectAutoSavePrefs.shouldRunReports()
    // When both triggers are off, it returns early, so the all-USB part can only appear next to at
    // least one active trigger.
    if (!ecl && !reports) {
        return I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_OFF)
    }
    val parts = mutableListOf<String>()
    if (ecl) {
        parts.add(I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_ECL))
    }
    if (reports) {
        // Labels follow the iteration order of the set that formats() returns. The when covers
        // every ReportExportKind branch used here, so each format gets a label.
        val fmtLabel = ConnectAutoSavePrefs.formats().joinToString(", ") { k ->
            when (k) {
                ReportExportKind.Pdf -> I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_FORMAT_PDF)
                ReportExportKind.Html -> I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_FORMAT_HTML)
                ReportExportKind.Csv -> I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_FORMAT_CSV)
                ReportExportKind.Xls -> {
                    // Only the XLS entry carries extra detail: the stored layout in parentheses,
                    // such as "XLS label (Legacy label)".
                    val fmt = ConnectAutoSavePrefs.xlsFormat()
                    val layout = when (fmt) {
                        ReportXlsFormat.Modern ->
                            I18n.string(appLang, TrKey.REPORT_XLS_FORMAT_MODERN)
                        ReportXlsFormat.Legacy ->
                            I18n.string(appLang, TrKey.REPORT_XLS_FORMAT_LEGACY)
                    }
                    "${I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_FORMAT_XLS)} ($layout)"
                }
            }
        }
        // The joined format list is the single argument of the reports format string.
        parts.add(I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_REPORTS_FMT, fmtLabel))
    }
    if (ConnectAutoSavePrefs.autoSaveAllUsbDevices()) {
        parts.add(I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_ALL_USB))
    }
    return parts.joinToString(" · ")
}

/**
 * Edits draft copies of all auto-save preferences, checks that they can be saved, and persists
 * them only through the footer Save button.
 */
@Composable
private fun ConnectAutoSaveSettingsSheet(
    visible: Boolean,
    isDark: Boolean,
    appLang: AppLanguage,
    onDismiss: () -> Unit,
) {
    // While the sheet is hidden, the remember calls below are not composed, so their drafts are
    // dropped. The next opening reads fresh values from the prefs, and unsaved edits from an
    // earlier opening are lost.
    if (!visible) return
    // Each draft is initialised once per opening. From then on only the sheet content writes to
    // it, until Save copies it back.
    val autoEcl = remember { mutableStateOf(ConnectAutoSavePrefs.autoSaveEcl()) }
    val autoReports = remember { mutableStateOf(ConnectAutoSavePrefs.autoSaveReports()) }
    val autoAllUsb = remember { mutableStateOf(ConnectAutoSavePrefs.autoSaveAllUsbDevices()) }
    val formats = remember { mutableStateOf(ConnectAutoSavePrefs.formats()) }
    val xlsFormat = remember { mutableStateOf(ConnectAutoSavePrefs.xlsFormat()) }
    val saveDir = remember { mutableStateOf(ConnectAutoSavePrefs.saveDir()) }
    val docName = remember { mutableStateOf(ConnectAutoSavePrefs.docName()) }
    val objName = remember { mutableStateOf(ConnectAutoSavePrefs.objName()) }
    val orgName = remember { mutableStateOf(ConnectAutoSavePrefs.orgName()) }
    val executor = remember { mutableStateOf(ConnectAutoSavePrefs.executor()) }

    // Computed once per opening. It fills the requisites hint and serves as the executor
    // placeholder.
    val osAccountName = remember { defaultAuditOperator() }
    // The folder row matters only when some trigger will write files. It is recomputed on each
    // recomposition, so toggling ECL or reports shows or hides it at once.
    val showFolder = readAutoEcl(autoEcl) || readAutoReports(autoReports)
    // This is the path used when saveDir is blank, resolved with a null override. It is only
    // displayed, and the blank value itself is what gets saved.
    val defaultRootHint = remember {
        StoragePaths.autosaveRootDir(null).absolutePath
    }
    val saveDirValue = readSaveDir(saveDir)
    // A non-empty folder is invalid when it cannot be created or is not writable.
    val dirInvalid = remember(saveDirValue) {
        val path = readSaveDir(saveDir).trim()
        if (path.isEmpty()) false
        else {
            val f = File(path)
            // Short-circuits: the nearest existing parent is checked only when the folder is not
            // already a writable directory. Thrown errors count as invalid. This runs again for
            // each new path value, but nothing is created on disk while the user is editing.
            !(f.exists() && f.isDirectory && f.canWrite()) && !runCatching {
                // For example, if /data/out does not exist and /data is a writable directory, the
                // loop stops at /data and the inner result is true, so the folder is valid. If the
                // path names an existing regular file, the loop stops at that file and !f.exists()
                // is false, so the folder is invalid.
                var parent: File? = f.absoluteFile
                while (parent != null && !parent.exists()) parent = parent.parentFile
                !f.exists() && parent != null && parent.isDirectory && parent.canWrite()
            }.getOrDefault(false)
        }
    }
    // Save is blocked by an invalid folder, or by reports being on with no format chosen. With
    // reports off, an empty format set does not block saving. For example, reports on with {}
    // gives false, and reports off with {} gives true.
    val canSaveSettings =
        !dirInvalid && (!readAutoReports(autoReports) || readFormats(formats).isNotEmpty())
    val scroll = rememberScrollState()
    // The keys cover the values the lambda captures by value. The MutableState holders are passed
    // as objects, so the drafts are read when the click happens, not when the lambda is built.
    val onClick = remember(canSaveSettings, appLang, onDismiss) {
        {
            saveSettingsOnClick(
                canSaveSettings,
                appLang,
                onDismiss,
                autoEcl,
                autoReports,
                autoAllUsb,
                formats,
                xlsFormat,
                saveDir,
                docName,
                objName,
                orgName,
                executor,
            )
        }
    }

    // The sheet is always shown as visible here, because the early return above already handles
    // the hidden case. Its own close action goes through onDismiss and bumps the summary tick.
    DsBottomSheet(
        visible = true,
        onDismiss = onDismiss,
        title = t(TrKey.CONNECT_AUTOSAVE_SECTION),
        subtitle = t(TrKey.CONNECT_AUTOSAVE_HINT),
        isDark = isDark,
        maxHeightFraction = 0.78f,
        closeContentDescription = t(TrKey.CONNECT_AUTOSAVE_CLOSE),
        footer = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The disabled state mirrors canSaveSettings, and saveSettingsOnClick checks the
                // same flag again before writing.
                PrimaryButton(
                    text = t(TrKey.CONNECT_AUTOSAVE_SAVE),
                    onClick = onClick,
                    modifier = Modifier.height(44.dp),
                    enabled = canSaveSettings,
                )
            }
        },
    ) {
        // The content receives the draft holders themselves, so its edits change the same state
        // that the save action reads.
        ConnectAutoSaveSettingsSheetContent(
            scroll,
            isDark,
            osAccountName,
            showFolder,
            defaultRootHint,
            dirInvalid,
            autoEcl,
            autoReports,
            autoAllUsb,
            formats,
            xlsFormat,
            docName,
            objName,
            orgName,
            executor,
            saveDir,
        )
    }
}

// Folder picker row of the autosave settings: the folder label, the current path
// with its default badge, the choose, open and reset actions, and the warning for
// an invalid folder. A blank saveDir means the default root is used.
@Composable
private fun AutosaveFolderPickerRow(
    isDark: Boolean,
    saveDir: String,
    defaultRootHint: String,
    dirInvalid: Boolean,
    onSaveDirChange: (String) -> Unit
) {
    // isBlank treats whitespace-only input as the default, which matches the trim check behind
    // dirInvalid. The default case shows the resolved root path and a badge in place of an empty
    // field.
    val isDefault = saveDir.isBlank()
    val displayPath = if (isDefault) defaultRootHint else saveDir

    val fieldShape = Radius.controlShape
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                t(TrKey.CONNECT_AUTOSAVE_FOLDER),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = DS.textPrimary(isDark),
                modifier = Modifier.weight(1f)
            )
            if (isDefault) {
                Text(
                    t(TrKey.CONNECT_AUTOSAVE_FOLDER_DEFAULT_BADGE),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isDark) DS.blue400 else DS.blue600,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(Radius.pillShape)
                        .background(DS.blue100.copy(alpha = if (isDark) 0.25f else 1f))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }
        // When the folder is invalid, the path field switches its border and fill to translucent
        // red. The warning text below repeats the state in words.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clip(fieldShape)
                .border(
                    width = 1.dp,
                    color = if (dirInvalid) DS.red600.copy(alpha = 0.55f) else DS.border(isDark),
                    shape = fieldShape
                )
                .background(
                    if (dirInvalid) {
                        // The fill alpha is higher on dark backgrounds (0.12 against 0.06) so that
                        // the red tint stays visible.
                        DS.red600.copy(alpha = if (isDark) 0.12f else 0.06f)
                    } else {
                        DS.buttonSecondaryBaseBg(isDark)
                    },
                    fieldShape
                )
                .padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
        ) {
            Text(
                displayPath,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = DS.textPrimary(isDark),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            CompactSecondaryButton(
                text = t(TrKey.CONNECT_AUTOSAVE_FOLDER_CHOOSE),
                onClick = remember(displayPath, onSaveDirChange) {
                    {
                        // The picker starts from the path currently shown, which is the default
                        // root when nothing is chosen. A null result, meaning the picker was
                        // cancelled, leaves the draft unchanged.
                        val picked = chooseDirectory(displayPath)
                        if (picked != null) {
                            onSaveDirChange(picked)
                        }
                    }
                },
                isDark = isDark,
                modifier = Modifier.widthIn(min = 88.dp)
            )
        }
        if (dirInvalid) {
            Text(
                t(TrKey.CONNECT_AUTOSAVE_FOLDER_INVALID),
                style = MaterialTheme.typography.labelSmall,
                color = DS.red600
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CompactSecondaryButton(
                text = t(TrKey.CONNECT_AUTOSAVE_FOLDER_OPEN),
                onClick = remember(this, saveDir, displayPath) { { openAutosaveFolder(displayPath, saveDir) } },
                isDark = isDark
            )
            // Reset appears only for a custom folder. It stores "" so that the default root
            // applies again, and the badge comes back.
            if (!isDefault) {
                CompactSecondaryButton(
                    text = t(TrKey.CONNECT_AUTOSAVE_FOLDER_RESET),
                    onClick = remember(onSaveDirChange) { { onSaveDirChange("") } },
                    isDark = isDark
                )
            }
        }
    }
}

// A clickable row with a checkbox, a label and an optional hint below the label.
@Composable
private fun ConnectAutoSaveCheckRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    isDark: Boolean,
    hint: String? = null,
    compact: Boolean = false,
) {
    Row(
        modifier = Modifier
            .then(if (compact) Modifier else Modifier.fillMaxWidth())
            .dsRoundedHoverClickable(isDark) { onCheckedChange(!checked) }
            .padding(
                horizontal = if (compact) 4.dp else 6.dp,
                vertical = if (compact) 2.dp else 4.dp,
            ),
        verticalAlignment = if (hint.isNullOrBlank()) Alignment.CenterVertically else Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
    ) {
        DsCheckbox(
            checked = checked,
            onCheckedChange = null,
            modifier = if (hint.isNullOrBlank()) Modifier else Modifier.padding(top = 2.dp),
            isDark = isDark,
        )
        // The compact form neither fills the width nor weights its label column, so several
        // compact rows can sit side by side in a FlowRow.
        Column(modifier = if (compact) Modifier else Modifier.weight(1f)) {
            Text(
                text = label,
                style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
                color = DS.textPrimary(isDark),
            )
            if (!hint.isNullOrBlank()) {
                Text(
                    text = hint,
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

// Radio row that shows a label, an optional hint below it, and a radio button;
// clicking anywhere on the row selects the item.
@Composable
private fun ConnectAutoSaveRadioRow(
    label: String,
    hint: String,
    selected: Boolean,
    onSelect: () -> Unit,
    isDark: Boolean,
) {
    // As with the check rows, the radio button has no click handler of its own, and only the row's
    // onSelect changes the selection.
    Row(
    modifier =
    Modifier
    .fillMaxWidth()
    .dsRoundedHoverClickable(isDark = isDark, onClick = onSelect)
    .padding(horizontal = 6.dp, vertical = 2.dp),
    verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RadioButton(selected = selected, onClick = null)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(label, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodyMedium)
            // A blank hint adds no second line.
            if (hint.isNotBlank()) {
                Text(hint, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// Connect auto-save settings section: the state read and write helpers,
// the save action and the export format checkboxes.

// ─────────────────────────────────────────────────────────────────────────────
// Настройки авто-сохранения
// ─────────────────────────────────────────────────────────────────────────────

private fun readShowSheet(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSummaryTick(state: MutableState<Int>): Int = state.value

private fun writeSummaryTick(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Does nothing when saving is not allowed. Otherwise it writes all ten draft values in one
 * applyAll call, in parameter order, shows a success toast and then dismisses. The dismissal drops
 * the drafts and bumps the summary tick, so the card shows the saved state.
 */
private fun saveSettingsOnClick(
    canSaveSettings: Boolean,
    appLang: AppLanguage,
    onDismiss: () -> Unit,
    autoEcl: MutableState<Boolean>,
    autoReports: MutableState<Boolean>,
    autoAllUsb: MutableState<Boolean>,
    formats: MutableState<Set<ReportExportKind>>,
    xlsFormat: MutableState<ReportXlsFormat>,
    saveDir: MutableState<String>,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
) {
    if (!canSaveSettings) return
    ConnectAutoSavePrefs.applyAll(
        readAutoEcl(autoEcl),
        readAutoReports(autoReports),
        readAutoAllUsb(autoAllUsb),
        readFormats(formats),
        readXlsFormat(xlsFormat),
        readSaveDir(saveDir),
        readDocName(docName),
        readObjName(objName),
        readOrgName(orgName),
        readExecutor(executor),
    )
    ActionToastController.showSuccess(I18n.string(appLang, TrKey.SETTINGS_SAVED_OK))
    onDismiss()
}

@Composable
private fun FlowRowScope.ConnectAutoSaveFormatChecks(
    isDark: Boolean,
    formats: MutableState<Set<ReportExportKind>>,
) {
    // The list order fixes the display order of the format checkboxes: PDF, HTML, CSV, XLS.
    val items = listOf(
        ReportExportKind.Pdf to TrKey.CONNECT_AUTOSAVE_FORMAT_PDF,
        ReportExportKind.Html to TrKey.CONNECT_AUTOSAVE_FORMAT_HTML,
        ReportExportKind.Csv to TrKey.CONNECT_AUTOSAVE_FORMAT_CSV,
        ReportExportKind.Xls to TrKey.CONNECT_AUTOSAVE_FORMAT_XLS,
    )
    for ((kind, labelKey) in items) {
        val formatLabel = t(labelKey)
        ConnectAutoSaveCheckRow(
            label = formatLabel,
            checked = readFormats(formats).contains(kind),
            onCheckedChange = remember(kind) {
                { checked: Boolean ->
                    val next = readFormats(formats).toMutableSet()
                    if (checked) next.add(kind) else next.remove(kind)
                    writeFormats(formats, next)
                }
            },
            isDark = isDark,
            compact = true,
        )
    }
}

private fun readAutoEcl(state: MutableState<Boolean>): Boolean = state.value

private fun writeAutoEcl(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAutoReports(state: MutableState<Boolean>): Boolean = state.value

private fun writeAutoReports(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAutoAllUsb(state: MutableState<Boolean>): Boolean = state.value

private fun writeAutoAllUsb(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFormats(state: MutableState<Set<ReportExportKind>>): Set<ReportExportKind> =
    state.value

private fun writeFormats(state: MutableState<Set<ReportExportKind>>, value: Set<ReportExportKind>) {
    state.value = value
}

private fun readXlsFormat(state: MutableState<ReportXlsFormat>): ReportXlsFormat = state.value

private fun writeXlsFormat(state: MutableState<ReportXlsFormat>, value: ReportXlsFormat) {
    state.value = value
}

private fun readSaveDir(state: MutableState<String>): String = state.value

private fun writeSaveDir(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readDocName(state: MutableState<String>): String = state.value

private fun writeDocName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readObjName(state: MutableState<String>): String = state.value

private fun writeObjName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readOrgName(state: MutableState<String>): String = state.value

private fun writeOrgName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readExecutor(state: MutableState<String>): String = state.value

private fun writeExecutor(state: MutableState<String>, value: String) {
    state.value = value
}

// Содержимое листа настроек автосохранения при подключении: прокручиваемая колонка опций
// и вертикальная полоса прокрутки справа от неё.
@Composable
private fun ColumnScope.ConnectAutoSaveSettingsSheetContent(
    scroll: ScrollState,
    isDark: Boolean,
    osAccountName: String,
    showFolder: Boolean,
    defaultRootHint: String?,
    dirInvalid: Boolean,
    autoEcl: MutableState<Boolean>,
    autoReports: MutableState<Boolean>,
    autoAllUsb: MutableState<Boolean>,
    formats: MutableState<Set<ReportExportKind>>,
    xlsFormat: MutableState<ReportXlsFormat>,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    saveDir: MutableState<String>,
) {
    // The scrolling column and the scrollbar share one ScrollState, so dragging either one moves
    // the other.
    Row(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(scroll)
                .padding(end = 6.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ConnectAutoSaveCheckRow(
                label = t(TrKey.CONNECT_AUTOSAVE_ECL),
                checked = autoEcl.value,
                onCheckedChange = { autoEcl.value = it },
                isDark = isDark,
            )
            ConnectAutoSaveCheckRow(
                label = t(TrKey.CONNECT_AUTOSAVE_REPORTS),
                checked = autoReports.value,
                onCheckedChange = {
                    autoReports.value = it
                    if (it && formats.value.isEmpty()) {
                        formats.value = setOf(ReportExportKind.Pdf)
                    }
                },
                isDark = isDark,
            )
            // Показываем, когда включён хотя бы один из триггеров автосохранения (ЭКЛ или отчёты).
            if (autoEcl.value || autoReports.value) {
                // Hiding this row does not reset autoAllUsb. Its last value is still passed to
                // applyAll on save.
                ConnectAutoSaveCheckRow(
                    label = t(TrKey.CONNECT_AUTOSAVE_ALL_USB),
                    hint = t(TrKey.CONNECT_AUTOSAVE_ALL_USB_HINT),
                    checked = autoAllUsb.value,
                    onCheckedChange = { autoAllUsb.value = it },
                    isDark = isDark,
                )
            }

            // The format, XLS layout and requisites controls exist only while reports are on.
            // Their drafts keep their values when hidden, and those values are saved too.
            if (autoReports.value) {
                Text(
                    t(TrKey.CONNECT_AUTOSAVE_FORMATS_TITLE),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    ConnectAutoSaveFormatChecks(isDark = isDark, formats = formats)
                }
                // This warning appears under the same condition that disables Save: reports on and
                // an empty format set.
                if (formats.value.isEmpty()) {
                    Text(
                        t(TrKey.CONNECT_AUTOSAVE_FORMATS_WARNING),
                        color = DS.Amber500,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The layout choice is shown only when XLS is selected. Otherwise xlsFormat keeps
                // its last value and is still saved.
                if (formats.value.contains(ReportExportKind.Xls)) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        t(TrKey.CONNECT_AUTOSAVE_XLS_LAYOUT_TITLE),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    ConnectAutoSaveRadioRow(
                        label = t(TrKey.REPORT_XLS_FORMAT_MODERN),
                        hint = t(TrKey.REPORT_XLS_FORMAT_MODERN_INFO),
                        selected = xlsFormat.value == ReportXlsFormat.Modern,
                        onSelect = { xlsFormat.value = ReportXlsFormat.Modern },
                        isDark = isDark,
                    )
                    ConnectAutoSaveRadioRow(
                        label = t(TrKey.REPORT_XLS_FORMAT_LEGACY),
                        hint = t(TrKey.REPORT_XLS_FORMAT_LEGACY_INFO),
                        selected = xlsFormat.value == ReportXlsFormat.Legacy,
                        onSelect = { xlsFormat.value = ReportXlsFormat.Legacy },
                        isDark = isDark,
                    )
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    t(TrKey.CONNECT_AUTOSAVE_REQUISITES_TITLE),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The hint takes the OS account name as its argument. The same name is the
                // executor placeholder below.
                Text(
                    t(TrKey.CONNECT_AUTOSAVE_REQUISITES_HINT, osAccountName),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                // Each callback writes the typed text directly into its draft. Nothing is trimmed
                // or validated before Save.
                ReportMetadataIdentityFields(
                    isDark = isDark,
                    docName = docName.value,
                    onDocName = { docName.value = it },
                    objName = objName.value,
                    onObjName = { objName.value = it },
                    orgName = orgName.value,
                    onOrgName = { orgName.value = it },
                    executor = executor.value,
                    onExecutor = { executor.value = it },
                    executorPlaceholder = osAccountName,
                )
            }

            // The folder row follows showFolder, which is computed in the sheet from the ECL and
            // reports drafts. dirInvalid is computed even while the row is hidden and can still
            // block Save.
            if (showFolder) {
                Spacer(Modifier.height(2.dp))
                AutosaveFolderPickerRow(
                    isDark = isDark,
                    saveDir = saveDir.value,
                    defaultRootHint = defaultRootHint!!,
                    dirInvalid = dirInvalid,
                    onSaveDirChange = { saveDir.value = it },
                )
            }
        }
        // The scrollbar sits outside the scrolling column, so it stays fixed while the content
        // moves.
        PlatformVerticalScrollbar(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = 4.dp),
            scrollState = scroll,
        )
    }
}

// Резолвит корень автосохранения (ошибки игнорируются) и открывает отображаемый путь.
private fun RowScope.openAutosaveFolder(displayPath: String, saveDir: String) {
    runCatching {
        // A blank saveDir becomes null, the same argument used for the default hint. The result is
        // discarded and any exception is swallowed, so the folder is opened whether or not this
        // call succeeds.
        StoragePaths.autosaveRootDir(saveDir.takeUnless { it.isBlank() })
    }
    openDirectory(displayPath)
}
