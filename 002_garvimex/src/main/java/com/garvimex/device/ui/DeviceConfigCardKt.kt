/*
 * Two private composables from the device configuration card supply the confirmation prompts
 * around saving. IntervalChangedContent shows a title and explanation for an interval change, then
 * places DialogButtonRowContent in a DialogButtonRow. DialogButtons offers two choices for a clock
 * skew: save as is through proceedWithSave, or ask the instrument to set its time and then call
 * getDeviceConfig. Form fields, dialog flags and save status travel as shared MutableState
 * holders, so a write made by a callee shows up wherever the card reads that holder.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Notice shown when the recording interval was changed, followed by its button row.
@Composable
private fun ColumnScope.IntervalChangedContent(
    isDark: Boolean, saveScope: CoroutineScope, manager: DeviceGateway, appLang: AppLanguage, cfg: DeviceConfig,
    name: MutableState<String>, period: MutableState<String>, periodCustom: MutableState<String>, periodCustomMinutes: MutableState<String>,
    recType: MutableState<String>, startType: MutableState<String>, blinking: MutableState<Boolean>, scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>, alarmTime: MutableState<String>, stopDate: MutableState<String>, stopTime: MutableState<String>,
    hasStartDelay: Boolean, startDelayMin: MutableState<String>, readOnlyFromEcl: Boolean,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>, saveStatus: MutableState<String>,
    periodOptions: List<String>
) {
    // Dimens.sm spacing with start alignment stacks the title, the text and the button row flush
    // left at even gaps.
    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.sm),
        horizontalAlignment = Alignment.Start
    ) {
        // The title uses textPrimary at SemiBold, while the body text below uses the dimmer
        // textSub colour, both chosen by isDark.
        Text(
            text = t(TrKey.CONFIG_INTERVAL_CHANGED_TITLE),
            style = MaterialTheme.typography.titleSmall,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = t(TrKey.CONFIG_INTERVAL_CHANGED_TEXT),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textSub(isDark)
        )
        DialogButtonRow {
            // Every holder is forwarded unchanged, so a button in this row that sets
            // isSavingConfig, saveStatus or showIntervalChangeConfirm updates the same state the
            // card observes.
            DialogButtonRowContent(
                isDark, saveScope, manager, appLang, cfg, name, period, periodCustom, periodCustomMinutes,
                recType, startType, blinking, scheduled, alarmDate, alarmTime, stopDate, stopTime,
                hasStartDelay, startDelayMin, readOnlyFromEcl, showIntervalChangeConfirm, isSavingConfig,
                saveStatus, periodOptions
            )
        }
    }
}

// Buttons of the clock skew dialog: save without touching the device clock, or sync the clock to the PC.
@Composable
private fun RowScope.DialogButtons(
    massWriteActive: Boolean, appLang: AppLanguage, startType: MutableState<String>, deviceTime: State<Long>,
    manager: DeviceGateway, name: MutableState<String>,
    alarmDate: MutableState<String>, alarmTime: MutableState<String>, stopDate: MutableState<String>, stopTime: MutableState<String>, hasStartDelay: Boolean, startDelayMin: MutableState<String>,
    period: MutableState<String>, cfg: DeviceConfig,
    saveScope: CoroutineScope,
    periodCustom: MutableState<String>, periodCustomMinutes: MutableState<String>, recType: MutableState<String>, blinking: MutableState<Boolean>, scheduled: MutableState<Boolean>,
    readOnlyFromEcl: Boolean,
    isDark: Boolean,
    showClockSkewDialog: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    periodOptions: List<String>
) {
    // The skew dialog flag is cleared before proceedWithSave starts. The same holder is still
    // passed on, together with showIntervalChangeConfirm and every form field. The trailing true
    // is fixed for this button.
    SecondaryButton(
        text = t(TrKey.CONFIG_LEAVE_AS_IS), onClick = {
            setClockSkewDialog(showClockSkewDialog, false)
            proceedWithSave(
                massWriteActive, appLang, cfg, saveScope, saveStatus, startType, deviceTime, showClockSkewDialog, manager, hasStartDelay,
                name, alarmDate, alarmTime, stopDate, stopTime, startDelayMin,
                period, showIntervalChangeConfirm, isSavingConfig,
                periodCustom, periodCustomMinutes, recType, blinking, scheduled, readOnlyFromEcl,
                periodOptions,
                true
            )
        }, isDark = isDark, modifier = Modifier.weight(1f)
    )
    // setDeviceTime reports a Boolean to its callback: true shows a success toast, false an error
    // toast. Both texts are resolved through I18n.string with appLang.
    PrimaryButton(
        text = t(TrKey.SETTINGS_TIME_SYNC_PC), onClick = {
            setClockSkewDialog(showClockSkewDialog, false)
            manager.instrument.setDeviceTime { success -> if (success) ActionToastController.showSuccess(I18n.string(appLang, TrKey.SETTINGS_TIME_SYNCED_OK)) else ActionToastController.showError(I18n.string(appLang, TrKey.SETTINGS_TIME_SYNC_FAILED)) }
            saveScope.launch {
                // This call is launched on saveScope right after the time request is sent, not
                // from inside its callback. No save of the form happens on this path.
                manager.getDeviceConfig()
            }
        }, modifier = Modifier.weight(1f)
    )
}
