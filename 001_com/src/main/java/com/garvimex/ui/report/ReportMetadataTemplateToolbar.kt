/*
 * Renders a row with a button that saves the current report metadata as a named template, and a
 * dropdown that lists, applies and deletes saved templates. All report values arrive as parameters
 * and leave through the on* callbacks, so the caller owns that state. Saving builds a template
 * from the current fields, lets captureReportSetup add to it, and stores it under a cleaned file
 * name. Choosing a dropdown entry loads its file and pushes each value back through the callbacks,
 * then through applyReportSetup. Only the dialog visibility, the menu expansion and the typed name
 * are kept here as remembered local state.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.reports.ReportMetadataTemplate
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.CompactPrimaryButton
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_close
import java.io.File
import org.jetbrains.compose.resources.painterResource

/**
 * Две кнопки одной строкой: сохранение шаблона метаданных отчёта и выпадающий список сохранённых шаблонов.
 * Шаблон — имя отчёта, объект, организация, исполнитель.
 */
@Composable
fun ReportMetadataTemplateToolbar(
    isDark: Boolean,
    docName: String,
    objName: String,
    orgName: String,
    executor: String,
    onDocName: (String) -> Unit,
    onObjName: (String) -> Unit,
    onOrgName: (String) -> Unit,
    onExecutor: (String) -> Unit,
    timeFilterEnabled: Boolean = false,
    timeFrom: String = "",
    timeTo: String = "",
    onTimeFilterEnabled: (Boolean) -> Unit = {},
    onTimeFrom: (String) -> Unit = {},
    onTimeTo: (String) -> Unit = {},
    onStatusMessage: (String) -> Unit = {},
    /** Дополняет шаблон текущим состоянием отчёта перед сохранением. */
    captureReportSetup: (ReportMetadataTemplate) -> ReportMetadataTemplate = { it },
    /** Восстанавливает состояние отчёта после загрузки шаблона. */
    applyReportSetup: (ReportMetadataTemplate) -> Unit = {},
    modifier: Modifier = Modifier,
    intervalError: TrKey? = null,
) {
    // Captured during composition because the click lambdas below are not composable, so they pass
    // this language to I18n.string instead of calling t().
    val appLang = LocalAppLanguage.current
    var templateExpanded by remember { mutableStateOf(false) }
    var showSaveDialog by remember { mutableStateOf(false) }
    // Holds the raw name the user typed; the toolbar button fills it in before opening the dialog,
    // and a successful save clears it.
    var templateNameInput by remember { mutableStateOf("") }

    // The dialog exists only while this flag is true; dismissing it hides it without touching
    // templateNameInput.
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
                        value = templateNameInput,
                        onValueChange = { templateNameInput = it },
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth(),
                        label = t(TrKey.REPORT_METADATA_TEMPLATE_NAME_EXAMPLE),
                    )
                    // The interval error is shown inside the dialog as well, and while it is
                    // non-null Save stays disabled, so a template cannot be stored with an invalid
                    // time range.
                    intervalError?.let { errKey ->
                        Text(
                            t(errKey),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.red600,
                        )
                    }
                    // Cancel only closes the dialog; the typed name stays, but the next open
                    // overwrites it with the prefill.
                    DialogButtonRow {
                        SecondaryButton(
                            text = t(TrKey.SETTINGS_CANCEL),
                            onClick = { showSaveDialog = false },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        // The file name and the stored display name differ: the file name is
                        // trimmed, has each of \ / : * ? " < > | replaced by "_" and is cut to 64
                        // characters, e.g. " Q1: A/B " becomes "Q1_ A_B", while fromFields
                        // receives the trimmed text "Q1: A/B" unchanged. captureReportSetup runs
                        // on the finished field template before it is saved. The audit entry and
                        // status message are sent after the save call, and then the dialog closes
                        // and the input resets.
                        PrimaryButton(
                            text = t(TrKey.COMMON_SAVE),
                            onClick = {
                                // File name: forbidden path characters replaced, length limited
                                val name = templateNameInput.trim().replace(Regex("""[\\/:*?"<>|]"""), "_").take(64).ifEmpty {
                                    "report_${System.currentTimeMillis()}"
                                }
                                val tpl = captureReportSetup(
                                    ReportMetadataTemplate.fromFields(
                                        docName, objName, orgName, executor, templateNameInput.trim(),
                                        timeFilterEnabled, timeFrom, timeTo,
                                    ),
                                )
                                ReportMetadataTemplate.save(tpl, name)
                                AuditLogger.log(AuditAction.TEMPLATE_SAVE, "${I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_AUDIT_LABEL)}: $name")
                                onStatusMessage(I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_SAVED_FMT, name))
                                showSaveDialog = false
                                templateNameInput = ""
                            },
                            enabled = templateNameInput.isNotBlank() && intervalError == null,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    // Two equal-weight halves: the save button on the left and the template dropdown on the right.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Prefills the name from orgName, falling back to docName when orgName is blank; the last
        // ifBlank turns a whitespace-only docName into an empty string. For example, orgName "  "
        // and docName "Plant" give "Plant". The button is disabled while intervalError is set.
        CompactSecondaryButton(
            text = t(TrKey.REPORT_SAVE_METADATA_TEMPLATE),
            onClick = {
                templateNameInput = orgName.ifBlank { docName }.ifBlank { "" }
                showSaveDialog = true
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            enabled = intervalError == null,
            fillWidth = true,
        )

        // The list is read once on first composition and kept across recompositions, so files
        // added elsewhere only show up after the refresh on expand change or after a delete.
        var savedTemplates by remember { mutableStateOf(ReportMetadataTemplate.listTemplates()) }
        // Every expand or collapse re-reads the list from storage before the flag changes, so an
        // open menu shows current files.
        ExposedDropdownMenuBox(
            expanded = templateExpanded,
            onExpandedChange = {
                savedTemplates = ReportMetadataTemplate.listTemplates()
                templateExpanded = it
            },
            modifier = Modifier.weight(1f),
        ) {
            // The translated title may contain a "▾" glyph; it is removed because the button draws
            // its own caret through showDropdownCaret.
            val dropdownTitle = t(TrKey.REPORT_METADATA_TEMPLATE_DROPDOWN).replace("▾", "").trim()
            // onClick is empty because the menuAnchor modifier lets the box toggle expansion.
            CompactPrimaryButton(
                text = dropdownTitle,
                onClick = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
                showDropdownCaret = true,
                dropdownExpanded = templateExpanded,
            )
            // Width is bounded between 280 and 360 dp; long names are cut with an ellipsis instead
            // of widening the menu.
            DsExposedDropdownMenu(
                expanded = templateExpanded,
                onDismissRequest = { templateExpanded = false },
                isDark = isDark,
                modifier = Modifier.widthIn(min = 280.dp, max = 360.dp),
            ) {
                Column(modifier = Modifier.padding(DsMenuDefaults.contentPadding), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // With no saved templates, a single muted placeholder item is shown, and
                    // clicking it only closes the menu.
                    if (savedTemplates.isEmpty()) {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    t(TrKey.REPORT_NO_METADATA_TEMPLATES),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = DS.textMuted(isDark),
                                )
                            },
                            onClick = { templateExpanded = false },
                            contentPadding = DsMenuDefaults.itemPadding,
                        )
                    }
                    // Each pair is a template name and its file. Each file is loaded during
                    // composition every time this content recomposes. When load returns null, the
                    // raw name is displayed and a click shows an error instead of applying
                    // anything.
                    savedTemplates.forEach { (tplName, file) ->
                        val template = ReportMetadataTemplate.load(file)
                        val displayName = template?.displayName(tplName) ?: tplName
                        DropdownMenuItem(
                            text = {
                                Text(
                                    displayName,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = DS.textPrimary(isDark),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            onClick = {
                                if (template != null) {
                                    // The four text fields are always overwritten, even with empty
                                    // values from the template.
                                    onDocName(template.docName)
                                    onObjName(template.objectName)
                                    onOrgName(template.organization)
                                    onExecutor(template.executor)
                                    // The time fields are touched only when the template has a
                                    // non-blank start or end; otherwise the caller's current
                                    // filter and times stay as they are. A blank side is not
                                    // pushed, so the existing value for that side is kept.
                                    if (template.timeFrom.isNotBlank() || template.timeTo.isNotBlank()) {
                                        if (template.timeFrom.isNotBlank()) onTimeFrom(template.timeFrom)
                                        if (template.timeTo.isNotBlank()) onTimeTo(template.timeTo)
                                        // The stored flag decides, with one fallback: a template
                                        // without report setup but with a start time turns the
                                        // filter on. For example, flag false, hasReportSetup false
                                        // and timeFrom "08:00" give true; the same with
                                        // hasReportSetup true gives false.
                                        val hasTime = template.timeFilterEnabled || (!template.hasReportSetup && template.timeFrom.isNotBlank())
                                        onTimeFilterEnabled(hasTime)
                                    }
                                    // Called after every field callback, with the whole template,
                                    // so the caller can restore anything captureReportSetup added.
                                    applyReportSetup(template)
                                    onStatusMessage(I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_APPLIED))
                                } else {
                                    // This error text uses I18n.deviceString, while the other
                                    // messages here use appLang.
                                    ActionToastController.showError(I18n.deviceString(TrKey.TEMPLATE_LOAD_FAILED_FMT, tplName))
                                }
                                templateExpanded = false
                            },
                            trailingIcon = {
                                Box(
                                    modifier = Modifier
                                        .size(28.dp)
                                        .background(DS.dangerFill(isDark), Radius.microShape)
                                        .clickable {
                                            // Deletes the file and then re-reads the list from
                                            // storage instead of removing the entry locally. The
                                            // audit entry and status message use the display name
                                            // shown, not the file name.
                                            file.delete()
                                            savedTemplates = ReportMetadataTemplate.listTemplates()
                                            AuditLogger.log(AuditAction.TEMPLATE_DELETE, "${I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_AUDIT_LABEL)}: $displayName")
                                            onStatusMessage(I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_DELETED_FMT, displayName))
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The icon has no content description; the red box around it
                                    // is the click target.
                                    Icon(painterResource(Res.drawable.ic_close), null, Modifier.size(14.dp), tint = DS.dangerFg(isDark))
                                }
                            },
                            contentPadding = DsMenuDefaults.itemPadding,
                        )
                    }
                }
            }
        }
    }
}
