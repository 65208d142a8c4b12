package com.garvimex.ui.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.theme.ActionToastController
import com.garvimex.ui.report.ReportExportKind
import com.garvimex.t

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
    // When saving is not allowed, nothing is stored, no toast appears and the sheet stays open.
    if (!canSaveSettings) return
    // Arguments are positional and six of them are Strings, so a reordering here compiles but
    // saves values into the wrong fields. Each value is read at click time.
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
    // The toast and the dismiss run only after applyAll returns; if it throws, neither happens.
    ActionToastController.showSuccess(I18n.string(appLang, TrKey.SETTINGS_SAVED_OK))
    onDismiss()
}

@Composable
private fun FlowRowScope.ConnectAutoSaveFormatChecks(
    isDark: Boolean,
    formats: MutableState<Set<ReportExportKind>>,
) {
    // This list order is the order the checkboxes appear in.
    val items = listOf(
        ReportExportKind.Pdf to TrKey.CONNECT_AUTOSAVE_FORMAT_PDF,
        ReportExportKind.Html to TrKey.CONNECT_AUTOSAVE_FORMAT_HTML,
        ReportExportKind.Csv to TrKey.CONNECT_AUTOSAVE_FORMAT_CSV,
        ReportExportKind.Xls to TrKey.CONNECT_AUTOSAVE_FORMAT_XLS,
    )
    for ((kind, labelKey) in items) {
        val formatLabel = t(labelKey)
        // The callback is remembered per kind and captures only the state holder, reading the
        // current set at click time, so it never acts on a stale selection.
        ConnectAutoSaveCheckRow(
            label = formatLabel,
            checked = readFormats(formats).contains(kind),
            onCheckedChange = remember(kind) {
                { checked: Boolean ->
                    val next = readFormats(formats).toMutableSet()
                    // A fresh copy is built and assigned as a whole, so the state sees a new,
                    // unequal set and recomposes. Adding a kind already present or removing an
                    // absent one leaves an equal set. Unchecking everything stores an empty set.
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
