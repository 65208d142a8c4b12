/*
 * Builds two dialog pieces for the device config card: the body of the save-template dialog, and
 * the Cancel/Write button pair that answers an interval-change confirmation. Neither composable
 * holds state of its own. Each receives the caller's MutableState holders and reads or writes them
 * through helpers, so the form, the dialogs and the save status all share one set of values.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import kotlinx.coroutines.CoroutineScope

/**
 * Shows a title and a name field bound to templateNameInput. It then hands every config field,
 * plus showSaveDialog and saveStatus, to dialogButtonRowContent, so the buttons act on the same
 * values the form edits.
 */
@Composable
private fun SaveTemplateDialogBody(
    isDark: Boolean,
    templateNameInput: MutableState<String>,
    startType: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    name: MutableState<String>,
    period: MutableState<String>,
    cfg: DeviceConfig?,
    periodCustom: MutableState<String>,
    periodCustomMinutes: MutableState<String>,
    recType: MutableState<String>,
    blinking: MutableState<String>,
    scheduled: MutableState<String>,
    startDelayMin: MutableState<String>,
    appLang: AppLanguage,
    showSaveDialog: MutableState<Boolean>,
    saveStatus: MutableState<String?>,
    appDialogCard: ColumnScope,
) {
    // Stacks the title, the field and the button row with Dimens.sm spacing between them.
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
        Text(
            t(TrKey.CONFIG_SAVE_TEMPLATE),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
        )
        // The change handler is remembered with no keys. It keeps the templateNameInput holder
        // from the first composition, so a different holder passed later would not receive the
        // edits.
        DsCompactOutlinedField(
            value = readTemplateNameInput(templateNameInput),
            onValueChange = remember { { onTemplateNameChanged(templateNameInput, it) } },
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
            placeholder = t(TrKey.CONFIG_TEMPLATE_NAME_EXAMPLE),
        )
        // Passes the DialogButtonRow content's receiver explicitly, because the helper is called
        // as a plain function and not as an extension.
        DialogButtonRow { dialogButtonRowContent(
            isDark, startType, alarmDate, alarmTime, stopDate, stopTime, name, period, cfg,
            periodCustom, periodCustomMinutes, recType, blinking, scheduled, startDelayMin,
            appLang, showSaveDialog, templateNameInput, saveStatus, this@DialogButtonRow,
        ) }
    }
}

/**
 * Being a RowScope extension lets each button take weight(1f), so the two buttons split the row
 * equally. Write is disabled while isSavingConfig reads true, which blocks a second write from
 * starting before the first one ends.
 */
@Composable
private fun RowScope.cancelAndWriteButtons(
    isDark: Boolean,
    saveScope: CoroutineScope,
    manager: DeviceGateway,
    appLang: AppLanguage,
    cfg: DeviceConfig,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<String>,
    periodCustomMinutes: MutableState<String>,
    recType: MutableState<String>,
    startType: MutableState<String>,
    blinking: MutableState<String>,
    scheduled: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    readOnlyFromEcl: Boolean,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String?>,
    periodOptions: List<String>,
) {
    // Cancel only hides the confirmation, leaving every config value and the device as they were.
    SecondaryButton(
        t(TrKey.SETTINGS_CANCEL),
        remember { { setShowIntervalChangeConfirm(showIntervalChangeConfirm, false) } },
        isDark,
        modifier = Modifier.weight(1f),
    )
    // Closes the confirmation, then clears the device sessions and writes the config.
    PrimaryButton(
        t(TrKey.COMMON_WRITE),
        remember(
            saveScope, manager, appLang, cfg, name, period, periodCustom, periodCustomMinutes,
            recType, startType, blinking, scheduled, alarmDate, alarmTime, stopDate, stopTime,
            hasStartDelay, startDelayMin, readOnlyFromEcl,
        ) { {
            // Hiding the confirmation comes before starting the work, so the dialog closes however
            // the write turns out. showIntervalChangeConfirm, isSavingConfig, saveStatus and
            // periodOptions are not remember keys, so the lambda keeps the instances it was built
            // with until a keyed value changes.
            setShowIntervalChangeConfirm(showIntervalChangeConfirm, false)
            runClearSessionsThenWriteConfig(
                saveScope, isSavingConfig, manager, appLang, saveStatus, cfg, hasStartDelay,
                name, period, periodCustom, periodCustomMinutes, recType, startType, blinking,
                scheduled, alarmDate, alarmTime, stopDate, stopTime, startDelayMin,
                readOnlyFromEcl, periodOptions,
            )
        } },
        modifier = Modifier.weight(1f),
        enabled = !readIsSavingConfig(isSavingConfig),
    )
}
