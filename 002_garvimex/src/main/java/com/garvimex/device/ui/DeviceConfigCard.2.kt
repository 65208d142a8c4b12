/*
 * Turns the device configuration dialog's current field values into a saved logger template, and
 * supplies the Cancel and Save buttons for the template-name dialog. The Save button calls
 * saveTemplate. It reads every field through the read helpers, builds a LoggerTemplate, stores it
 * under a sanitised file name, writes an audit entry, then reports the result and resets the
 * dialog. Cancel only hides the dialog. All state lives in MutableState holders owned by the
 * caller, so these functions change that shared UI state rather than returning values.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LoggerTemplate
import com.garvimex.t
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

/**
 * Forwards each edit of the template-name field into the shared input state, which is the same
 * state the Save button's enabled flag reads.
 */
private fun onTemplateNameChanged(
    templateNameInputState: MutableState<String>,
    text: String
) {
    setTemplateNameInput(templateNameInputState, text)
}

private fun saveTemplate(
    cfg: DeviceConfig,
    appLang: AppLanguage,
    templateNameInputState: MutableState<String>,
    startTypeState: MutableState<DeviceConfig.StartType>,
    alarmDateState: MutableState<String>,
    alarmTimeState: MutableState<String>,
    stopDateState: MutableState<String>,
    stopTimeState: MutableState<String>,
    nameState: MutableState<String>,
    periodState: MutableState<String>,
    periodCustomState: MutableState<Boolean>,
    periodCustomMinutesState: MutableState<Boolean>,
    recTypeState: MutableState<DeviceConfig.RecordType>,
    blinkingState: MutableState<Boolean>,
    scheduledState: MutableState<Boolean>,
    startDelayMinState: MutableState<String>,
    saveStatusState: MutableState<String>,
    showSaveDialogState: MutableState<Boolean>
) {
    // Characters not allowed in file names are replaced; an empty name falls back to a timestamped one
    val safeName = "[\\\\/:*?\"<>|]".toRegex()
        .replace(readTemplateNameInput(templateNameInputState).trim(), "_")
        .take(64)
        .ifEmpty { "template_${System.currentTimeMillis()}" }
    // Start and stop times are kept only for the TIME start type, and the safe calls below turn a
    // null instant into null seconds. Both checks use the same condition, so choosing BUTTON
    // discards any dates still typed in the fields.
    val startInstant = if (readStartType(startTypeState) == DeviceConfig.StartType.TIME)
        parseDateTimeForDeviceFields(readAlarmDate(alarmDateState), readAlarmTime(alarmTimeState)) else null
    val stopInstant = if (readStartType(startTypeState) == DeviceConfig.StartType.TIME)
        parseDateTimeForDeviceFields(readStopDate(stopDateState), readStopTime(stopTimeState)) else null
    // scheduledStart is true only when the scheduled flag is on and the start type is TIME.
    // startDelayMinutes is set only for BUTTON starts and is null when the trimmed text is not a
    // whole number: " 15 " gives 15, while "1.5" gives null. Hazard thresholds are copied from cfg
    // only when it reports hazard support; otherwise all six are null.
    val tpl = LoggerTemplate(
        name = readName(nameState),
        periodSeconds = resolvedPeriodSeconds(cfg, periodState, periodCustomState, periodCustomMinutesState),
        recordType = readRecType(recTypeState).name,
        startType = readStartType(startTypeState).name,
        blinking = readBlinking(blinkingState),
        scheduledStart = readScheduled(scheduledState) && readStartType(startTypeState) == DeviceConfig.StartType.TIME,
        alarmInstantSeconds = startInstant?.epochSecond,
        stopInstantSeconds = stopInstant?.epochSecond,
        startDelayMinutes = if (readStartType(startTypeState) == DeviceConfig.StartType.BUTTON)
            readStartDelayMin(startDelayMinState).trim().toIntOrNull() else null,
        hazardLvlLo = if (cfg.hasHazard) cfg.hazardLvlLo else null,
        hazardLvlHi = if (cfg.hasHazard) cfg.hazardLvlHi else null,
        hazardTimeLo = if (cfg.hasHazard) cfg.hazardTimeLo else null,
        hazardTimeHi = if (cfg.hasHazard) cfg.hazardTimeHi else null,
        hazardLvlLo2 = if (cfg.hasHazard) cfg.hazardLvlLo2 else null,
        hazardLvlHi2 = if (cfg.hasHazard) cfg.hazardLvlHi2 else null
    )
    // The file name is safeName, not the template's own name field. For example, input "  a/b: c "
    // trims to "a/b: c" and becomes "a_b_ c", capped at 64 characters.
    LoggerTemplate.save(tpl, safeName)
    AuditLogger.log(
        AuditAction.TEMPLATE_SAVE,
        "${I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL)}: $safeName"
    )
    // Status, dialog closing and input clearing run only after save and the audit log return. If
    // either throws, the dialog stays open with the typed name.
    setSaveStatus(saveStatusState, I18n.string(appLang, TrKey.CONFIG_TEMPLATE_SAVED_FMT, safeName))
    setShowSaveDialog(showSaveDialogState, false)
    setTemplateNameInput(templateNameInputState, "")
}

/**
 * Gives Cancel and Save a weight of 1f each, so they split the row width equally.
 */
@Composable
private fun RowScope.DialogButtonRowContent(
    isDark: Boolean,
    startTypeState: MutableState<DeviceConfig.StartType>,
    alarmDateState: MutableState<String>,
    alarmTimeState: MutableState<String>,
    stopDateState: MutableState<String>,
    stopTimeState: MutableState<String>,
    nameState: MutableState<String>,
    periodState: MutableState<String>,
    cfg: DeviceConfig,
    periodCustomState: MutableState<Boolean>,
    periodCustomMinutesState: MutableState<Boolean>,
    recTypeState: MutableState<DeviceConfig.RecordType>,
    blinkingState: MutableState<Boolean>,
    scheduledState: MutableState<Boolean>,
    startDelayMinState: MutableState<String>,
    appLang: AppLanguage,
    showSaveDialogState: MutableState<Boolean>,
    templateNameInputState: MutableState<String>,
    saveStatusState: MutableState<String>
) {
    // Cancel hides the dialog but leaves templateNameInputState unchanged, so the typed name is
    // kept.
    SecondaryButton(
        text = t(TrKey.SETTINGS_CANCEL),
        onClick = {
            setShowSaveDialog(showSaveDialogState, false)
        },
        isDark = isDark,
        modifier = Modifier.weight(1f)
    )
    // Save is disabled while the typed name is empty or whitespace only. The state is read during
    // composition, so the button's enabled flag follows each edit of the name.
    PrimaryButton(
        text = t(TrKey.COMMON_SAVE),
        onClick = {
            saveTemplate(
                cfg,
                appLang,
                templateNameInputState,
                startTypeState,
                alarmDateState,
                alarmTimeState,
                stopDateState,
                stopTimeState,
                nameState,
                periodState,
                periodCustomState,
                periodCustomMinutesState,
                recTypeState,
                blinkingState,
                scheduledState,
                startDelayMinState,
                saveStatusState,
                showSaveDialogState
            )
        },
        enabled = !readTemplateNameInput(templateNameInputState).isBlank(),
        modifier = Modifier.weight(1f)
    )
}
