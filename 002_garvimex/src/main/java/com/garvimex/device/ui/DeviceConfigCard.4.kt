/*
 * Renders parts of the device configuration card's UI and handles its template actions; each
 * function receives the form's Compose state holders as parameters and reads or writes them
 * directly. The clock-skew section shows a message and hands the same state on to its button row.
 * Small handlers open the save-template dialog with a suggested name and refresh the template list
 * whenever the dropdown is toggled. Picking a template loads its file and either copies its values
 * into the form state or shows an error toast, then closes the dropdown.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.garvimex.I18n
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LoggerTemplate
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the clock-skew section: a title, a body text formatted with skewSec, and a
 * DialogButtonRow. skewSec is used only for that text. Every other parameter is forwarded
 * unchanged to deviceConfigCardLambda97_0_0_0, with isDark passed in a different position in the
 * argument list.
 */
@Composable
private fun ColumnScope.deviceConfigCardLambda97_0(
    isDark: Boolean,
    skewSec: Long,
    massWriteActive: Boolean,
    appLang: AppLanguage,
    startType: MutableState<String>,
    deviceTime: State<String?>,
    manager: DeviceGateway,
    name: androidx.compose.runtime.MutableState<String>,
    alarmDate: MutableState<String?>,
    alarmTime: MutableState<String?>,
    stopDate: MutableState<String?>,
    stopTime: MutableState<String?>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String?>,
    period: androidx.compose.runtime.MutableState<String>,
    cfg: DeviceConfig?,
    saveScope: CoroutineScope,
    periodCustom: MutableState<Boolean>,
    periodCustomMinutes: MutableState<String>,
    recType: MutableState<String>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    readOnlyFromEcl: Boolean,
    showClockSkewDialog: MutableState<Boolean>,
    saveStatus: androidx.compose.runtime.MutableState<String?>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    periodOptions: List<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            t(TrKey.CONFIG_CLOCK_SKEW_TITLE),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
        )
        Text(
            t(TrKey.CONFIG_CLOCK_SKEW_TEXT_FMT, skewSec),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textSub(isDark),
        )
        DialogButtonRow {
            deviceConfigCardLambda97_0_0_0(
                massWriteActive,
                appLang,
                startType,
                deviceTime,
                manager,
                name,
                alarmDate,
                alarmTime,
                stopDate,
                stopTime,
                hasStartDelay,
                startDelayMin,
                period,
                cfg,
                saveScope,
                periodCustom,
                periodCustomMinutes,
                recType,
                blinking,
                scheduled,
                readOnlyFromEcl,
                isDark,
                showClockSkewDialog,
                saveStatus,
                showIntervalChangeConfirm,
                isSavingConfig,
                periodOptions,
            )
        }
    }
}

/**
 * Prepares the save-template dialog by suggesting the current logger name and then opening the
 * dialog.
 */
private fun deviceConfigCardLambda98_0_0_0_0(
    name: androidx.compose.runtime.MutableState<String>,
    templateNameInput: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
) {
    // takeIf plus orEmpty copies a name such as "Cold room" as it is, while a blank name such as "
    // " becomes an empty string instead of whitespace.
    templateNameInput.value = name.value.takeIf { it.isNotBlank() }.orEmpty()
    // The flag is set after the input is filled, so the dialog already holds the suggested name
    // when it first shows.
    showSaveDialog.value = true
}

/**
 * Handles the template dropdown's expand or collapse, where it is the new expanded state.
 */
private fun deviceConfigCardLambda98_0_0_2_0(
    savedTemplates: MutableState<List<LoggerTemplate>>,
    templateExpanded: MutableState<Boolean>,
    it: Boolean,
) {
    // The list is read again on every toggle, when closing as well as opening, so template files
    // added since the last toggle appear in the menu.
    savedTemplates.value = LoggerTemplate.listTemplates()
    templateExpanded.value = it
}

// Loads the chosen template file; shows an error toast if it cannot be read.
private fun deviceConfigCardLambda98_0_0_3_2_0_2_2_0(
    file: File,
    appLang: AppLanguage,
    tplName: String,
    name: MutableState<String>,
    periodOptions: List<String>,
    periodCustom: MutableState<Boolean>,
    period: MutableState<String>,
    periodCustomMinutes: MutableState<String>,
    recType: MutableState<String>,
    startType: MutableState<String>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String?>,
    alarmTime: MutableState<String?>,
    stopDate: MutableState<String?>,
    stopTime: MutableState<String?>,
    startDelayMin: MutableState<String?>,
    saveStatus: androidx.compose.runtime.MutableState<String?>,
    templateExpanded: MutableState<Boolean>,
) {
    // A null result from load is the only signal of failure here; no exception handling is done in
    // this function.
    val tpl = LoggerTemplate.load(file)
    if (tpl != null) {
        // The template's values are written into the form state holders, and saveStatus is passed
        // along so the apply step can set it.
        deviceConfigCardApplyTemplate(
            appLang,
            name,
            periodOptions,
            periodCustom,
            period,
            periodCustomMinutes,
            recType,
            startType,
            blinking,
            scheduled,
            alarmDate,
            alarmTime,
            stopDate,
            stopTime,
            startDelayMin,
            saveStatus,
            tpl,
        )
    } else {
// The message uses tplName, the name shown in the menu, rather than the file path, localised
// through appLang.
ActionToastController.showError(
            I18n.string(appLang, TrKey.TEMPLATE_LOAD_FAILED_FMT, tplName)
        )
    }
    // Runs on both branches, so the dropdown closes whether the load succeeded or failed.
    templateExpanded.value = false
}

/**
 * Draws one template entry in the dropdown, kept to a single line; a long name is cut off with an
 * ellipsis instead of wrapping.
 */
@Composable
private fun deviceConfigCardLambda98_0_0_3_2_0_2_1(isDark: Boolean, displayName: String) {
    Text(
        displayName,
        style = MaterialTheme.typography.bodyMedium,
        color = DS.textPrimary(isDark),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
