/*
 * Builds the body of the connect auto-save settings sheet: a scrollable column of check rows,
 * format chips, XLS layout radios, report requisite fields and an optional folder picker, with a
 * scrollbar beside it. The caller owns every value as a MutableState, and each control writes its
 * edits straight back into that state. Sections appear or hide based on the current state values.
 * For example, the format, XLS and requisite blocks depend on the reports toggle. A separate
 * RowScope helper handles the root directory and then opens a folder path.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.StoragePaths
import com.garvimex.TrKey
import com.garvimex.openDirectory
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.ui.PlatformVerticalScrollbar
import com.garvimex.ui.report.ReportExportKind
import com.garvimex.ui.report.ReportMetadataIdentityFields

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
    // The Row puts the weighted option column and the scrollbar side by side. Both receive the
    // same ScrollState, so the scrollbar tracks the column's scroll position.
    Row(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the column all the width the scrollbar does not take.
        // verticalScroll(scroll) is the state the scrollbar reads, so replacing it here would
        // desynchronize the two.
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
            // The reports toggle updates its own flag and may also change the format set.
            ConnectAutoSaveCheckRow(
                label = t(TrKey.CONNECT_AUTOSAVE_REPORTS),
                checked = autoReports.value,
                onCheckedChange = {
                    autoReports.value = it
                    if (it && formats.value.isEmpty()) {
                        // A PDF format is added only when reports are switched on and no format is
                        // chosen yet. For example, toggling on with an empty set yields {Pdf}, and
                        // toggling on with {Xls} leaves the set alone. Switching reports off never
                        // clears formats.
                        formats.value = setOf(ReportExportKind.Pdf)
                    }
                },
                isDark = isDark,
            )
            // Показываем, когда включён хотя бы один из триггеров автосохранения (ЭКЛ или отчёты).
            if (autoEcl.value || autoReports.value) {
                ConnectAutoSaveCheckRow(
                    label = t(TrKey.CONNECT_AUTOSAVE_ALL_USB),
                    hint = t(TrKey.CONNECT_AUTOSAVE_ALL_USB_HINT),
                    checked = autoAllUsb.value,
                    onCheckedChange = { autoAllUsb.value = it },
                    isDark = isDark,
                )
            }

            // Formats, XLS layout and requisites are shown only while reports are on. Their values
            // remain in state while hidden.
            if (autoReports.value) {
                Text(
                    t(TrKey.CONNECT_AUTOSAVE_FORMATS_TITLE),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // FlowRow wraps the chips onto extra lines when the sheet is narrow, keeping 16.dp
                // between chips and no gap between lines.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    ConnectAutoSaveFormatChips(isDark = isDark, formats = formats)
                }
                // The set can still become empty after the seeding above, because the chips can
                // deselect every format. This warning covers that case.
                if (formats.value.isEmpty()) {
                    Text(
                        t(TrKey.CONNECT_AUTOSAVE_FORMATS_WARNING),
                        color = DS.Amber500,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The layout choice is offered only while Xls is among the selected formats.
                if (formats.value.contains(ReportExportKind.Xls)) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        t(TrKey.CONNECT_AUTOSAVE_XLS_LAYOUT_TITLE),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Both radio rows compare against the same xlsFormat value, so at most one of
                    // them shows as selected. Clicking either row overwrites that value.
                    ConnectAutoSaveRadioRow(
                        title = t(TrKey.REPORT_XLS_FORMAT_MODERN),
                        info = t(TrKey.REPORT_XLS_FORMAT_MODERN_INFO),
                        selected = xlsFormat.value == ReportXlsFormat.Modern,
                        onClick = { xlsFormat.value = ReportXlsFormat.Modern },
                        isDark = isDark,
                    )
                    ConnectAutoSaveRadioRow(
                        title = t(TrKey.REPORT_XLS_FORMAT_LEGACY),
                        info = t(TrKey.REPORT_XLS_FORMAT_LEGACY_INFO),
                        selected = xlsFormat.value == ReportXlsFormat.Legacy,
                        onClick = { xlsFormat.value = ReportXlsFormat.Legacy },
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
                // The OS account name is inserted into this hint and is also passed below as a
                // placeholder for the requisite fields.
                Text(
                    t(TrKey.CONNECT_AUTOSAVE_REQUISITES_HINT, osAccountName),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                // Each of the four fields reads one state and writes edits back to the same state.
                // The document-number field maps onto docName.
                ReportMetadataIdentityFields(
                    isDark = isDark,
                    documentNumber = docName.value,
                    onDocumentNumberChange = { docName.value = it },
                    objectName = objName.value,
                    onObjectNameChange = { objName.value = it },
                    organizationName = orgName.value,
                    onOrganizationNameChange = { orgName.value = it },
                    executorName = executor.value,
                    onExecutorNameChange = { executor.value = it },
                    osAccountPlaceholder = osAccountName,
                )
            }

            // Precondition: when showFolder is true, defaultRootHint must be non-null, or the `!!`
            // below throws a NullPointerException.
            if (showFolder) {
                Spacer(Modifier.height(2.dp))
                // The invalid flag comes from the caller; this row only displays it.
                AutosaveFolderPickerRow(
                    isDark = isDark,
                    path = saveDir.value,
                    defaultHint = defaultRootHint!!,
                    invalid = dirInvalid,
                    onPathChange = { saveDir.value = it },
                )
            }
        }
        // A 4.dp start padding separates the scrollbar from the column, which also pads its own
        // end by 6.dp.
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
    // A blank or whitespace-only saveDir is passed as null. The returned value is discarded, and
    // runCatching swallows any exception, so a failure here does not stop the directory from
    // opening.
    runCatching {
        StoragePaths.autosaveRootDir(saveDir.takeUnless { it.isBlank() })
    }
    // The directory opened is displayPath, not saveDir, so what the user sees does not depend on
    // the result above.
    openDirectory(displayPath)
}
