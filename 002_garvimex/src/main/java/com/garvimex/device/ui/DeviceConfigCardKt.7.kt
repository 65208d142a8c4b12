/*
 * Renders the body of a device configuration card in Compose from form state that the caller owns
 * as MutableState holders. The same holders go to the template menu, the form fields, the
 * previous-config action and the save handler, so a value written by one shows up in the others on
 * the next recomposition. When readOnlyFromEcl is true, the template controls and the whole bottom
 * button row are left out and only the form remains. Each click callback is wrapped in remember so
 * that the button keeps the same lambda until one of its keys changes.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LastConfigStore
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.pickSaveEclFile
import com.garvimex.t
import com.garvimex.theme.AppDivider
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import kotlinx.coroutines.CoroutineScope

// Members used here but declared in other parts:
// openSaveTemplateDialog, onTemplateMenuExpandedChange, TemplateMenu, ConfigFormFields,
// applyLastConfig, onEclSaveResult, proceedWithSave, buildFormSnapshot

// Content of the configuration card: the section title, the template actions, the lock notice,
// the form fields and the save and export buttons.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.DeviceConfigCardContent(
    isDark: Boolean,
    isLocked: Boolean,
    readOnlyFromEcl: Boolean,
    name: MutableState<String>,
    templateNameInput: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
    templateExpanded: MutableState<Boolean>,
    periodCustom: MutableState<Boolean>,
    period: MutableState<Int>,
    periodCustomMinutes: MutableState<String>,
    recType: MutableState<Int>,
    startType: MutableState<Int>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    appLang: AppLanguage,
    periodOptions: List<Int>,
    saveStatus: MutableState<String?>,
    hasStartDelay: Boolean,
    cfg: DeviceConfig,
    showAlarmDatePicker: MutableState<Boolean>,
    showAlarmTimePicker: MutableState<Boolean>,
    showStopDatePicker: MutableState<Boolean>,
    showStopTimePicker: MutableState<Boolean>,
    showMassWriteBtn: Boolean,
    massWriteActive: Boolean,
    manager: DeviceGateway,
    deviceTime: State<Long?>,
    saveScope: CoroutineScope,
    offlineDev: State<Device?>,
    isSavingConfig: MutableState<Boolean>,
    showClockSkewDialog: MutableState<Boolean>,
    showIntervalChangeConfirm: MutableState<Boolean>
) {
    // Header row: SpaceBetween pushes the title to the left edge and the template actions to the
    // right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = t(TrKey.CONFIG_SECTION_TITLE),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // In read-only mode the header holds only the title, with no template save or load.
        if (!readOnlyFromEcl) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // remember(name) rebuilds this callback only when a different name holder is
                // passed in. templateNameInput and showSaveDialog are captured from the
                // composition that built it.
                CompactSecondaryButton(
                    t(TrKey.CONFIG_SAVE_TEMPLATE),
                    remember(name) { { openSaveTemplateDialog(name, templateNameInput, showSaveDialog) } },
                    isDark
                )
                // The template list is read from LoggerTemplate.listTemplates() only on first
                // composition. It is kept as a MutableState and handed to both the expanded-change
                // handler and the menu, so either one can replace it without this block reading
                // storage again.
                val savedTemplates = remember { mutableStateOf(LoggerTemplate.listTemplates()) }
                // onExpandedChange is remembered with no keys, so the lambda from the first
                // composition, with its captured savedTemplates and templateExpanded, is reused
                // for the life of this content.
                ExposedDropdownMenuBox(
                    expanded = templateExpanded.value,
                    onExpandedChange = remember {
                        { expanded: Boolean -> onTemplateMenuExpandedChange(savedTemplates, templateExpanded, expanded) }
                    }
                ) {
                    // The menu receives the same field holders as ConfigFormFields below. Anything
                    // it writes into them appears in the form on the next recomposition, and
                    // saveStatus lets it post a status message.
                    TemplateMenu(
                        isDark, templateExpanded, savedTemplates, name, periodCustom, period,
                        periodCustomMinutes, recType, startType, blinking, scheduled, alarmDate, alarmTime,
                        stopDate, stopTime, startDelayMin, appLang, periodOptions, saveStatus
                    )
                }
            }
        }
    }

    // The divider's 12dp vertical padding separates the header from the form.
    AppDivider(isDark, Modifier.padding(vertical = 12.dp))

    // isLocked only adds this banner. The Save button's enabled check further down does not read
    // isLocked.
    if (isLocked) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isDark) DS.Red900bg else DS.Red100, Radius.chipShape)
                .border(1.dp, DS.Red600.copy(alpha = 0.3f), Radius.chipShape)
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "\u26d4", fontSize = 16.sp)
            Text(
                text = t(TrKey.CONFIG_NAME_HASH_BLOCKED),
                color = DS.dangerFg(isDark),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The spacer sits inside the lock branch, so the extra 10dp gap appears only when the
        // banner is shown.
        Spacer(Modifier.height(10.dp))
    }

    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        // The form is always rendered. readOnlyFromEcl and hasStartDelay are passed through, and
        // the four picker flags are shared so the date and time pickers can be opened from inside
        // the fields.
        ConfigFormFields(
            name, isDark, readOnlyFromEcl, hasStartDelay, startDelayMin, cfg, appLang, period,
            periodCustomMinutes, periodCustom, periodOptions, recType, startType, alarmDate, alarmTime,
            stopDate, stopTime, blinking, scheduled, saveStatus, showAlarmDatePicker, showAlarmTimePicker,
            showStopDatePicker, showStopTimePicker
        )
    }

    // The whole action row is skipped in read-only mode, so no save, export or mass-write is
    // possible from here.
    if (!readOnlyFromEcl) {
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left group holds Save, previous-device and file export. The mass-write button,
            // if present, is pushed to the far right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Save is enabled only if three things hold: no mass write is active,
                // manager.device is non-null, and DeviceConfig.deviceNameFitsInDeviceBuffer
                // accepts the current name. isSavingConfig drives the loading state. Holders
                // missing from the remember key list, such as isSavingConfig, saveStatus and
                // periodOptions, keep whatever instance was captured when the lambda was last
                // rebuilt.
                PrimaryButton(
                    t(TrKey.COMMON_SAVE),
                    remember(
                        massWriteActive, appLang, startType, deviceTime, manager, name, alarmDate, alarmTime,
                        stopDate, stopTime, hasStartDelay, startDelayMin, period, cfg, saveScope, periodCustom,
                        periodCustomMinutes, recType, blinking, scheduled, readOnlyFromEcl
                    ) {
                        {
                            // The two dialog flags and isSavingConfig are passed as writable
                            // state. That lets the save path raise dialogs and flip the loading
                            // indicator shown on this button.
                            proceedWithSave(
                                massWriteActive, appLang, cfg, saveScope, saveStatus, startType, deviceTime,
                                showClockSkewDialog, manager, hasStartDelay, name, alarmDate, alarmTime, stopDate,
                                stopTime, startDelayMin, period, showIntervalChangeConfirm, isSavingConfig,
                                periodCustom, periodCustomMinutes, recType, blinking, scheduled, readOnlyFromEcl,
                                periodOptions
                            )
                        }
                    },
                    enabled = !massWriteActive && manager.device != null &&
                        DeviceConfig.deviceNameFitsInDeviceBuffer(name.value),
                    loading = isSavingConfig.value
                )
                // LastConfigStore.hasData is read during composition, so the button's presence
                // reflects the value at the time of the last recomposition.
                if (LastConfigStore.hasData) {
                    SecondaryButton(
                        t(TrKey.CONFIG_USE_PREVIOUS_DEVICE),
                        remember(
                            name, periodCustom, period, periodCustomMinutes, recType, startType, blinking,
                            scheduled, alarmDate, alarmTime, stopDate, stopTime, startDelayMin, appLang
                        ) {
                            {
                                // The handler receives every field holder plus periodOptions and
                                // saveStatus, so it can overwrite the form with the stored values
                                // and report the outcome.
                                applyLastConfig(
                                    appLang, name, periodOptions, periodCustom, period, periodCustomMinutes,
                                    recType, startType, blinking, scheduled, alarmDate, alarmTime, stopDate,
                                    stopTime, startDelayMin, saveStatus
                                )
                            }
                        },
                        isDark
                    )
                }
                // Export has no enabled condition. Whether anything happens is decided at click
                // time.
                SecondaryButton(
                    t(TrKey.CONFIG_SAVE_TO_FILE),
                    remember(manager, offlineDev) {
                        {
                            // A connected device takes precedence over the offline one. If both
                            // are null, the click does nothing.
                            val devForSave = manager.device ?: offlineDev.value
                            if (devForSave != null) {
                                val sn = devForSave.serialNumber.toString()
                                // The suggested name is built from the serial number: serial 12345
                                // gives "config-12345.ecl". A null result from the picker ends the
                                // click with no write and no status change.
                                val file = pickSaveEclFile("config-$sn.ecl")
                                if (file != null) {
                                    // The (ok, message) result of the write is forwarded into
                                    // saveStatus through onEclSaveResult.
                                    manager.ecl.saveEclConfigWhenReady(file) { ok, message ->
                                        onEclSaveResult(saveStatus, ok, message)
                                    }
                                }
                            }
                        }
                    },
                    isDark
                )
            }
            // The mass-write button appears only when showMassWriteBtn is true, and it is disabled
            // while a mass write is already active.
            if (showMassWriteBtn) {
                SecondaryButton(
                    t(TrKey.MASS_CONFIG_BTN),
                    remember(
                        period, cfg, periodCustom, periodCustomMinutes, recType, startType, blinking, scheduled,
                        alarmDate, alarmTime, stopDate, stopTime, hasStartDelay, startDelayMin, name
                    ) {
                        {
                            // buildFormSnapshot gathers the current field values without the name.
                            // name.value is read separately at click time and passed as the second
                            // argument.
                            MassConfigWriteController.openSetup(
                                buildFormSnapshot(
                                    hasStartDelay, cfg, period, periodCustom, periodCustomMinutes, recType,
                                    startType, blinking, scheduled, alarmDate, alarmTime, stopDate, stopTime,
                                    startDelayMin
                                ),
                                name.value
                            )
                        }
                    },
                    isDark,
                    enabled = !massWriteActive
                )
            }
        }
    }
}
