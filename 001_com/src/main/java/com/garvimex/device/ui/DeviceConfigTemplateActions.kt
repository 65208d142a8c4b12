/*
 * Renders a "save template" button and a dropdown of stored logger templates, plus a modal dialog
 * for naming a template before it is saved. Saving seeds the dialog with form.name, cleans the
 * typed name, turns the form into a LoggerTemplate, stores it, then writes an audit entry and
 * shows a toast. The dropdown re-reads LoggerTemplate.listTemplates() whenever its expanded state
 * changes and after each delete. Picking an entry reloads its file and passes it to
 * onLoadTemplate, or shows an error toast if loading fails. Both save entry points are enabled
 * only while form.timingValid(now) holds.
 */
package com.garvimex.device.ui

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
import org.jetbrains.compose.resources.painterResource

import com.garvimex.LocalAppLanguage
import com.garvimex.I18n
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.LoggerTemplate
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.CompactPrimaryButton
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_close

import java.time.Instant

/**
 * Dialog visibility, the typed name and menu expansion are held in remember state, so they survive
 * recomposition but reset when this composable leaves the composition. now is the instant used for
 * every timing check here; the caller only hears back through onLoadTemplate.
 */
@Composable
internal fun DeviceConfigTemplateActions(
    form: DeviceConfigFormState,
    isDark: Boolean,
    now: Instant,
    onLoadTemplate: (LoggerTemplate, String) -> Unit,
) {
    // Read once during composition so the click lambdas below can resolve strings through
    // I18n.string with the current language.
    val appLang = LocalAppLanguage.current
    var showSaveDialog by remember { mutableStateOf(false) }
    var templateNameInput by remember { mutableStateOf("") }
    var templateExpanded by remember { mutableStateOf(false) }

    // The dialog is emitted only while showSaveDialog is true. Dismissing it or pressing Cancel
    // keeps templateNameInput as typed, but the opening button overwrites it from form.name on the
    // next open.
    if (showSaveDialog) {
        Dialog(onDismissRequest = { showSaveDialog = false }) {
            AppDialogCard(isDark) {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
                    Text(
                        text = t(TrKey.CONFIG_SAVE_TEMPLATE),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = DS.textPrimary(isDark),
                    )
                    DsCompactOutlinedField(
                        value = templateNameInput,
                        onValueChange = { templateNameInput = it },
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = t(TrKey.CONFIG_TEMPLATE_NAME_EXAMPLE),
                    )
                    // Shows the error for the same instant that timingValid checks, so the user
                    // can see why Save is disabled.
                    ScheduleErrorText(form.scheduleError(now), isDark)
                    DialogButtonRow {
                        SecondaryButton(
                            text = t(TrKey.SETTINGS_CANCEL),
                            onClick = { showSaveDialog = false },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        // Save runs in a fixed order. It trims the name, swaps each of \ / : * ? "
                        // < > | for an underscore and caps the result at 64 characters. For
                        // example, "  Plant A/B: run? " becomes "Plant A_B_ run_". The template is
                        // built from the later of now and the wall clock. If toLoggerTemplate
                        // returns null, the lambda returns early: nothing is saved or audited, and
                        // the dialog stays open with its text.
                        PrimaryButton(
                            text = t(TrKey.COMMON_SAVE),
                            enabled = templateNameInput.isNotBlank() && form.timingValid(now),
                            onClick = {
                                // Replace characters that are not allowed in file names
                                val safeName = templateNameInput.trim()
                                    .replace(Regex("[\\\\/:*?\"<>|]"), "_").take(64)
                                    .ifEmpty { "template_${System.currentTimeMillis()}" }
                                val storedTemplate =
                                    form.toLoggerTemplate(maxOf(now, Instant.now()))
                                        ?: return@PrimaryButton
                                LoggerTemplate.save(
                                    storedTemplate,
                                    safeName,
                                )
                                AuditLogger.log(
                                    AuditAction.TEMPLATE_SAVE,
                                    "${I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL)}: $safeName",
                                )
                                ActionToastController.show(
                                    I18n.string(
                                        appLang,
                                        TrKey.CONFIG_TEMPLATE_SAVED_FMT,
                                        safeName,
                                    ),
                                )
                                showSaveDialog = false
                                templateNameInput = ""
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    // The save button and the template dropdown sit side by side with 6 dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each open replaces the name field with the form's current name.
        CompactSecondaryButton(
            text = t(TrKey.CONFIG_SAVE_TEMPLATE),
            isDark = isDark,
            enabled = form.timingValid(now),
            onClick = {
                templateNameInput = form.name
                showSaveDialog = true
            },
        )

        // This list is only a snapshot. It goes stale after a save until the menu is toggled
        // again, since onExpandedChange re-reads it.
        var savedTemplates by remember { mutableStateOf(LoggerTemplate.listTemplates()) }

        // The list is refreshed before the menu opens or closes, so entries reflect files added or
        // removed since the last read.
        ExposedDropdownMenuBox(
            expanded = templateExpanded,
            onExpandedChange = {
                savedTemplates = LoggerTemplate.listTemplates()
                templateExpanded = it
            },
        ) {
            // Strips the ▾ character from the translated label and trims the leftover space,
            // because the caret is requested separately through showDropdownCaret. onClick is
            // empty: opening and closing go through menuAnchor and onExpandedChange.
            CompactPrimaryButton(
                text = t(TrKey.CONFIG_TEMPLATE_DROPDOWN).replace("▾", "").trim(),
                onClick = {},
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
                enabled = true,
                showDropdownCaret = true,
                dropdownExpanded = templateExpanded,
            )
            // The menu width is clamped between 280 and 360 dp; longer template names are
            // ellipsized to one line below.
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
                    // With no stored templates, a muted placeholder entry is shown, and clicking
                    // it just closes the menu.
                    if (savedTemplates.isEmpty()) {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = t(TrKey.CONFIG_NO_TEMPLATES),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = DS.textMuted(isDark),
                                )
                            },
                            onClick = { templateExpanded = false },
                            contentPadding = DsMenuDefaults.itemPadding,
                        )
                    }
                    // Every entry's file is loaded while the menu composes, only to get a display
                    // name. A null result or a blank stored name falls back to the listed name.
                    // For example, a template stored with name "" under the listed name "line3"
                    // shows as "line3".
                    savedTemplates.forEach { (tplName, file) ->
                        val storedTpl = LoggerTemplate.load(file)
                        val tplDisplayName = storedTpl?.name?.takeIf { it.isNotBlank() } ?: tplName
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = tplDisplayName,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = DS.textPrimary(isDark),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            onClick = {
                                val loadedTpl = LoggerTemplate.load(file)
                                if (loadedTpl != null) {
                                    // The file is read again at click time instead of reusing
                                    // storedTpl, so the latest contents are loaded. The listed
                                    // name, not the display name, is passed to the caller.
                                    onLoadTemplate(loadedTpl, tplName)
                                } else {
                                    // Load failures surface only as an error toast naming the
                                    // listed entry. In both branches the menu then closes.
                                    ActionToastController.showError(
                                        I18n.string(
                                            appLang,
                                            TrKey.TEMPLATE_LOAD_FAILED_FMT,
                                            tplName,
                                        ),
                                    )
                                }
                                templateExpanded = false
                            },
                            trailingIcon = {
                                Box(
                                    modifier = Modifier
                                        .size(28.dp)
                                        .background(
                                            DS.dangerFill(isDark),
                                            Radius.microShape,
                                        )
                                        .clickable {
                                            // The delete box has its own clickable, separate from
                                            // the item's onClick, so pressing it removes the file
                                            // without loading the template. The list is then
                                            // re-read so the entry vanishes while the menu stays
                                            // open.
                                            file.delete()
                                            savedTemplates = LoggerTemplate.listTemplates()
                                            // The audit entry and the toast below use the display
                                            // name, whereas loading reports the listed name.
                                            AuditLogger.log(
                                                AuditAction.TEMPLATE_DELETE,
                                                "${I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL)}: $tplDisplayName",
                                            )
                                            ActionToastController.show(
                                                I18n.string(
                                                    appLang,
                                                    TrKey.CONFIG_TEMPLATE_DELETED_FMT,
                                                    tplDisplayName,
                                                ),
                                            )
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The icon has no content description, so the 28 dp
                                    // danger-colored box around it is the only visible cue that it
                                    // deletes.
                                    Icon(
                                        painter = painterResource(Res.drawable.ic_close),
                                        contentDescription = null,
                                        tint = DS.dangerFg(isDark),
                                        modifier = Modifier.size(14.dp),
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
