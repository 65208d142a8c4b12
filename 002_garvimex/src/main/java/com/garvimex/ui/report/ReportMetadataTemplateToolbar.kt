/*
 * Shows a toolbar for report header metadata: the user can save the current document, object,
 * organization, executor and time-filter values as a named template, or pick and delete saved
 * templates from a dropdown. The field values come in as parameters and changes go back out
 * through the on* callbacks, so the composable itself keeps only the dialog visibility, the typed
 * name, the menu expansion and a cached template list. Saving builds a template from the fields
 * and passes it through captureReportSetup so the caller can add its own setup. It then writes the
 * template under a sanitized file name, logs an audit entry and reports a status message. Applying
 * a template pushes its fields back through the callbacks and then calls applyReportSetup;
 * deleting removes the file, re-reads the list and logs.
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
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.DropdownMenuItem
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
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.reports.ReportMetadataTemplate
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.CompactPrimaryButton
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import com.garvimex.theme.Radius
import com.garvimex.LocalAppLanguage
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_close
import org.jetbrains.compose.resources.painterResource

/**
 * The time-filter parameters and callbacks, onStatusMessage and the two report-setup hooks all
 * have no-op defaults, so a caller that passes only the four text fields gets a toolbar that saves
 * and applies just those fields. captureReportSetup defaults to returning its argument unchanged.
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
    captureReportSetup: (ReportMetadataTemplate) -> ReportMetadataTemplate = { it },
    applyReportSetup: (ReportMetadataTemplate) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Captured here so the click handlers below can format audit and status text through
    // I18n.string in the current app language.
    val appLang = LocalAppLanguage.current
    // These three values are remembered across recompositions, and they reset only when the
    // toolbar leaves the composition.
    var showSaveDialog by remember { mutableStateOf(false) }
    var templateNameInput by remember { mutableStateOf("") }
    var templateExpanded by remember { mutableStateOf(false) }

    // The save dialog exists only while showSaveDialog is true; dismissing it hides it without
    // clearing templateNameInput, because the open button below overwrites the name on every open.
    if (showSaveDialog) {
        Dialog(onDismissRequest = { showSaveDialog = false }) {
            AppDialogCard(isDark = isDark) {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
                    Text(
                        text = t(TrKey.REPORT_SAVE_METADATA_TEMPLATE),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Edits templateNameInput directly, and the Save button's enabled state
                    // follows it.
                    DsCompactOutlinedField(
                        value = templateNameInput,
                        onValueChange = { templateNameInput = it },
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
                        // safeName is the storage key: the input is trimmed, every character in
                        // the set \ / : * ? " < > | becomes an underscore, and the result is cut
                        // to 64 characters, so "  Site A/B: 2 " becomes "Site A_B_ 2". The
                        // template itself stores the raw trimmed input as its name, so the
                        // displayed name may keep characters the key does not. The steps run in a
                        // fixed order: capture the setup, save, audit, report the status, then
                        // close and clear the input. Save is enabled only while the input is not
                        // blank.
                        PrimaryButton(
                            text = t(TrKey.COMMON_SAVE),
                            onClick = {
                                val safeName = templateNameInput
                                    .trim()
                                    .replace(Regex("""[\\/:*?"<>|]"""), "_")
                                    .take(64)
                                    .ifEmpty { "report_${System.currentTimeMillis()}" }
                                val tpl = captureReportSetup(
                                    ReportMetadataTemplate.fromFields(
                                        docName,
                                        objName,
                                        orgName,
                                        executor,
                                        templateNameInput.trim(),
                                        timeFilterEnabled,
                                        timeFrom,
                                        timeTo,
                                    ),
                                )
                                ReportMetadataTemplate.save(tpl, safeName)
                                AuditLogger.log(
                                    AuditAction.TEMPLATE_SAVE,
                                    "${
                                        I18n.string(
                                            appLang,
                                            TrKey.REPORT_METADATA_TEMPLATE_AUDIT_LABEL,
                                        )
                                    }: $safeName",
                                )
                                onStatusMessage(
                                    I18n.string(
                                        appLang,
                                        TrKey.REPORT_METADATA_TEMPLATE_SAVED_FMT,
                                        safeName,
                                    ),
                                )
                                showSaveDialog = false
                                templateNameInput = ""
                            },
                            modifier = Modifier.weight(1f),
                            enabled = templateNameInput.isNotBlank(),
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
        // The proposed name is orgName when that is not blank, otherwise docName, and a
        // whitespace-only docName becomes an empty string. For example, orgName "" and docName
        // "Act 5" give "Act 5".
        CompactSecondaryButton(
            text = t(TrKey.REPORT_SAVE_METADATA_TEMPLATE),
            onClick = {
                templateNameInput = orgName.ifBlank { docName }.ifBlank { "" }
                showSaveDialog = true
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            fullWidth = true,
        )

        // The list is read once on first composition and read again on every expansion change, so
        // templates saved since the last open appear the next time the menu opens.
        val savedTemplates = remember { mutableStateOf(ReportMetadataTemplate.listTemplates()) }
        ExposedDropdownMenuBox(
            expanded = templateExpanded,
            onExpandedChange = {
                savedTemplates.value = ReportMetadataTemplate.listTemplates()
                templateExpanded = it
            },
            modifier = Modifier.weight(1f),
        ) {
            // The label has any "▾" marker removed from the translated text and is then trimmed.
            // onClick is empty because menuAnchor lets the surrounding ExposedDropdownMenuBox
            // toggle the expansion. isSelected highlights the button while the menu is open.
            CompactPrimaryButton(
                text = t(TrKey.REPORT_METADATA_TEMPLATE_DROPDOWN).replace("▾", "").trim(),
                onClick = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(
                    ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                    enabled = true,
                ),
                fullWidth = true,
                isSelected = templateExpanded,
            )
            // The menu width is clamped to between 280 and 360 dp; longer names are cut off by the
            // single-line ellipsis below.
            DsExposedDropdownMenu(
                expanded = templateExpanded,
                onDismissRequest = { templateExpanded = false },
                isDark = isDark,
                modifier = Modifier.widthIn(min = 280.dp, max = 360.dp),
            ) {
                Column(
                    modifier = Modifier.padding(DsMenuDefaults.contentPadding),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // When there are no saved templates, a muted placeholder item is shown, and
                    // clicking it only closes the menu.
                    if (savedTemplates.value.isEmpty()) {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = t(TrKey.REPORT_NO_METADATA_TEMPLATES),
                                    color = DS.textMuted(isDark),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            },
                            onClick = { templateExpanded = false },
                            contentPadding = DsMenuDefaults.itemPadding,
                        )
                    }
                    // Each entry pairs a name with its file, and load runs for each entry whenever
                    // the menu content recomposes. A null result means the file could not be read
                    // as a template: the label then falls back to the raw name, and clicking the
                    // entry shows an error toast instead of applying anything.
                    savedTemplates.value.forEach { (name, file) ->
                        val template = ReportMetadataTemplate.load(file)
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = template?.displayName(name) ?: name,
                                    color = DS.textPrimary(isDark),
                                    style = MaterialTheme.typography.bodyMedium,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            },
                            onClick = {
                                when {
                                    // The four text fields are always replaced first. The time
                                    // fields are touched only when at least one time bound is set,
                                    // and each bound is written only if it is not blank. If both
                                    // bounds are blank, the current times and the filter switch
                                    // stay as they are. applyReportSetup receives the whole
                                    // template after that.
                                    template != null -> {
                                        onDocName(template.docName)
                                        onObjName(template.objectName)
                                        onOrgName(template.organization)
                                        onExecutor(template.executor)
                                        if (template.timeFrom.isNotBlank() || template.timeTo.isNotBlank()) {
                                            if (template.timeFrom.isNotBlank()) onTimeFrom(template.timeFrom)
                                            if (template.timeTo.isNotBlank()) onTimeTo(template.timeTo)
                                            // Because && binds tighter than ||, the filter is
                                            // enabled when the stored flag is true, or when the
                                            // template has no report setup and timeFrom is set.
                                            // For example, flag false, hasReportSetup false and
                                            // timeFrom "08:00" give true; the same values with
                                            // hasReportSetup true give false.
                                            onTimeFilterEnabled(
                                                template.timeFilterEnabled ||
                                                    !template.hasReportSetup &&
                                                    template.timeFrom.isNotBlank(),
                                            )
                                        }
                                        applyReportSetup(template)
                                        onStatusMessage(
                                            I18n.string(
                                                appLang,
                                                TrKey.REPORT_METADATA_TEMPLATE_APPLIED,
                                            ),
                                        )
                                    }
                                    else -> ActionToastController.showError(
                                        I18n.deviceString(TrKey.TEMPLATE_LOAD_FAILED_FMT, name),
                                    )
                                }
                                templateExpanded = false
                            },
                            trailingIcon = {
                                Box(
                                    modifier = Modifier
                                        .size(28.dp)
                                        .background(DS.dangerFill(isDark), Radius.microShape)
                                        .clickable {
                                            // The delete button handles its own click and leaves
                                            // templateExpanded unchanged, so the menu stays open.
                                            // The list is re-read from storage right after the
                                            // delete so that the entry drops out. The audit entry
                                            // and the status message both use the display name
                                            // when the template loaded, and the raw name
                                            // otherwise.
                                            file.delete()
                                            savedTemplates.value = ReportMetadataTemplate.listTemplates()
                                            AuditLogger.log(
                                                AuditAction.TEMPLATE_DELETE,
                                                "${
                                                    I18n.string(
                                                        appLang,
                                                        TrKey.REPORT_METADATA_TEMPLATE_AUDIT_LABEL,
                                                    )
                                                }: ${template?.displayName(name) ?: name}",
                                            )
                                            onStatusMessage(
                                                I18n.string(
                                                    appLang,
                                                    TrKey.REPORT_METADATA_TEMPLATE_DELETED_FMT,
                                                    template?.displayName(name) ?: name,
                                                ),
                                            )
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        painterResource(Res.drawable.ic_close),
                                        contentDescription = null,
                                        modifier = Modifier.size(14.dp),
                                        tint = DS.dangerFg(isDark),
                                    )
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
