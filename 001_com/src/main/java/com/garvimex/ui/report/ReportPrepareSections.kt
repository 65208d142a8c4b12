package com.garvimex.ui.report

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.reports.ReportMetadataTemplate
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.CompactPrimaryButton
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

// Sections of the report preparation panel (ReportPreparePanel): collapsible block, detail templates,
// report contents and export.

/** Block with a header; clicking it collapses and expands the contents. */
@Composable
internal fun ReportCollapsibleSection(
    headerText: String,
    contentPadding: Dp,
    initiallyExpanded: Boolean = true,
    content: @Composable () -> Unit,
) {
    val isDark = LocalThemeIsDark.current.value
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth(), contentPadding = 0.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = contentPadding, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                headerText,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = DS.textMuted(isDark),
            )
            Text(
                if (expanded) "▴" else "▾",
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
            )
        }
        AnimatedVisibility(visible = expanded) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = contentPadding, end = contentPadding, bottom = contentPadding),
            ) {
                content()
            }
        }
    }
}

/**
 * Detail templates row: saving the current details under a name and the list of saved
 * templates (`templates/report-requisites`). The chosen template goes to [onApply].
 */
@Composable
internal fun MetadataTemplatesRow(
    currentDocName: String,
    currentObjName: String,
    currentOrgName: String,
    currentExecutor: String,
    onApply: (ReportTemplate) -> Unit,
    onSaveCurrent: (String) -> Unit,
    onStatus: (String) -> Unit,
) {
    val isDark = LocalThemeIsDark.current.value
    var showSaveDialog by remember { mutableStateOf(false) }
    var nameInput by remember { mutableStateOf("") }
    var menuExpanded by remember { mutableStateOf(false) }
    // The list is read again each time the menu opens, so files saved meanwhile show up.
    var saved by remember { mutableStateOf(ReportMetadataTemplate.listTemplates()) }
    val appLang = LocalAppLanguage.current

    if (showSaveDialog) {
        Dialog(onDismissRequest = { showSaveDialog = false }) {
            AppDialogCard(isDark = isDark) {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
                    Text(
                        t(TrKey.REPORT_SAVE_METADATA_TEMPLATE),
                        style = MaterialTheme.typography.titleSmall,
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.SemiBold,
                    )
                    DsCompactOutlinedField(
                        value = nameInput,
                        onValueChange = { nameInput = it },
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = t(TrKey.REPORT_METADATA_TEMPLATE_NAME_EXAMPLE),
                    )
                    DialogButtonRow {
                        SecondaryButton(
                            text = t(TrKey.SETTINGS_CANCEL),
                            onClick = { showSaveDialog = false },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        PrimaryButton(
                            text = t(TrKey.COMMON_SAVE),
                            onClick = {
                                val name = nameInput.trim()
                                onSaveCurrent(name)
                                onStatus(I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_SAVED_FMT, name))
                                showSaveDialog = false
                                nameInput = ""
                            },
                            modifier = Modifier.weight(1f),
                            enabled = nameInput.isNotBlank(),
                        )
                    }
                }
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompactSecondaryButton(
            text = t(TrKey.REPORT_SAVE_METADATA_TEMPLATE),
            onClick = {
                // Prefilled with the organisation, or the document name when it is blank.
                nameInput = currentOrgName.ifBlank { currentDocName }
                showSaveDialog = true
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            fillWidth = true,
        )
        Box(modifier = Modifier.weight(1f)) {
            CompactPrimaryButton(
                text = t(TrKey.REPORT_METADATA_TEMPLATE_DROPDOWN).replace("▾", "").trim(),
                onClick = {
                    saved = ReportMetadataTemplate.listTemplates()
                    menuExpanded = !menuExpanded
                },
                modifier = Modifier.fillMaxWidth(),
                showDropdownCaret = true,
                dropdownExpanded = menuExpanded,
            )
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                modifier = Modifier.widthIn(min = 240.dp, max = 360.dp),
            ) {
                if (saved.isEmpty()) {
                    DropdownMenuItem(
                        text = {
                            Text(
                                t(TrKey.REPORT_NO_METADATA_TEMPLATES),
                                style = MaterialTheme.typography.bodyMedium,
                                color = DS.textMuted(isDark),
                            )
                        },
                        onClick = { menuExpanded = false },
                    )
                }
                saved.forEach { (fileName, file) ->
                    val tpl = ReportMetadataTemplate.load(file)
                    DropdownMenuItem(
                        text = {
                            Text(
                                tpl?.displayName(fileName) ?: fileName,
                                style = MaterialTheme.typography.bodyMedium,
                                color = DS.textPrimary(isDark),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        // A file that cannot be read is listed but applies nothing.
                        enabled = tpl != null,
                        onClick = {
                            if (tpl != null) {
                                onApply(ReportTemplate(fileName, tpl.docName, tpl.objectName, tpl.organization, tpl.executor))
                                onStatus(I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_APPLIED))
                            }
                            menuExpanded = false
                        },
                    )
                }
            }
        }
    }
}

/** Checkboxes for report sections and extra columns (dew point, absolute humidity). */
@Composable
internal fun ReportContentSection(
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
    canShowDerivedHygro: Boolean,
    dewPointInfo: String,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    contentPadding: Dp,
) {
    val isDark = LocalThemeIsDark.current.value
    Column(modifier = Modifier.fillMaxWidth().padding(contentPadding)) {
        Text(t(TrKey.REPORT_SECTIONS), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
        listOf(
            Triple(t(TrKey.REPORT_SECTION_SUMMARY), includeSummary, onIncludeSummary),
            Triple(t(TrKey.REPORT_SECTION_CHART), includeChart, onIncludeChart),
            Triple(t(TrKey.REPORT_SECTION_DATA_TABLE), includeTable, onIncludeTable),
            Triple(t(TrKey.REPORT_SECTION_VIOLATIONS), includeViolations, onIncludeViolations),
        ).forEach { (label, checked, onChecked) ->
            ReportContentCheckRow(label, checked, onChecked, isDark)
        }
        // The derived columns are offered only when the device has the channels they need.
        if (canShowDerivedHygro) {
            Spacer(Modifier.height(8.dp))
            Text(t(TrKey.REPORT_EXTRA_COLUMNS), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
            ReportContentCheckRow(t(TrKey.REPORT_DERIVED_TD_COL), includeDerivedDewPoint, onIncludeDerivedDewPoint, isDark) {
                Spacer(Modifier.width(4.dp))
                HoverInfoIcon(dewPointInfo, isDark)
            }
            ReportContentCheckRow(t(TrKey.REPORT_DERIVED_AH_COL), includeDerivedAbsoluteHumidity, onIncludeDerivedAbsoluteHumidity, isDark)
        }
    }
}

@Composable
private fun ReportContentCheckRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    isDark: Boolean,
    trailing: @Composable () -> Unit = {},
) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        DsCheckbox(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.size(20.dp), isDark = isDark)
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark))
        trailing()
    }
}

/**
 * Export buttons (PDF, HTML, XLS, CSV) and a message that blocks export. All buttons
 * are enabled only when [canExport].
 */
@Composable
internal fun ExportSection(
    modifier: Modifier?,
    exportError: TrKey?,
    canExport: Boolean,
    compactExportButtons: Boolean,
    onGenerate: () -> Unit,
    onExportPdf: () -> Unit,
    onExportXls: () -> Unit,
    onExportCsv: () -> Unit,
) {
    val isDark = LocalThemeIsDark.current.value
    Column(modifier = (modifier ?: Modifier).fillMaxWidth()) {
        Text(t(TrKey.REPORT_EXPORT_SECTION), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark))
        if (exportError != null) {
            Spacer(Modifier.height(6.dp))
            Text(t(exportError), style = MaterialTheme.typography.labelSmall, color = DS.red600)
        }
        Spacer(Modifier.height(8.dp))
        if (compactExportButtons) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PrimaryButton(text = t(TrKey.REPORT_GENERATE_PDF), onClick = onExportPdf, modifier = Modifier.weight(1f), enabled = canExport)
                    SecondaryButton("HTML", onGenerate, isDark, Modifier.weight(1f), enabled = canExport)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SecondaryButton("XLS", onExportXls, isDark, Modifier.weight(1f), enabled = canExport)
                    SecondaryButton("CSV", onExportCsv, isDark, Modifier.weight(1f), enabled = canExport)
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton(text = t(TrKey.REPORT_GENERATE_PDF), onClick = onExportPdf, modifier = Modifier.fillMaxWidth(), enabled = canExport)
                SecondaryButton(text = t(TrKey.REPORT_GENERATE_HTML), onClick = onGenerate, isDark = isDark, modifier = Modifier.fillMaxWidth(), enabled = canExport)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton("XLS", onExportXls, isDark, Modifier.weight(1f), enabled = canExport)
                    SecondaryButton("CSV", onExportCsv, isDark, Modifier.weight(1f), enabled = canExport)
                }
            }
        }
    }
}
