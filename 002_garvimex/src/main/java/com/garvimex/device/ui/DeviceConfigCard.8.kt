/*
 * Helpers behind a device configuration form, all working on Compose MutableState holders that the
 * caller owns and passes in, so every change is seen by the form's UI. Small accessors wrap reads
 * and writes of those holders. resolvedPeriodSeconds turns the period fields into seconds, and
 * buildFormSnapshot uses it to capture the form as a MassConfigTemplateSnapshot. applyTemplate
 * does the reverse, copying a LoggerTemplate into the fields and setting a status message.
 * validateConfigBeforeWrite runs ordered checks before a write and returns the first localized
 * error, or null when all pass.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import java.time.Instant

/**
 * Each accessor here only reads or assigns the holder's value, so callers go through one place per
 * field.
 */
private fun readIsSavingConfig(isSavingConfigState: MutableState<Boolean>): Boolean { return isSavingConfigState.value }
private fun writeIsSavingConfig(isSavingConfigState: MutableState<Boolean>, value: Boolean) { isSavingConfigState.value = value }
private fun readShowSaveDialog(showSaveDialogState: MutableState<Boolean>): Boolean { return showSaveDialogState.value }
private fun writeShowSaveDialog(showSaveDialogState: MutableState<Boolean>, value: Boolean) { showSaveDialogState.value = value }
private fun readTemplateNameInput(templateNameInputState: MutableState<String>): String { return templateNameInputState.value }
private fun writeTemplateNameInput(templateNameInputState: MutableState<String>, value: String) { templateNameInputState.value = value }
private fun readShowIntervalChangeConfirm(showIntervalChangeConfirmState: MutableState<Boolean>): Boolean { return showIntervalChangeConfirmState.value }
private fun writeShowIntervalChangeConfirm(showIntervalChangeConfirmState: MutableState<Boolean>, value: Boolean) { showIntervalChangeConfirmState.value = value }
private fun readShowClockSkewDialog(showClockSkewDialogState: MutableState<Boolean>): Boolean { return showClockSkewDialogState.value }
private fun writeShowClockSkewDialog(showClockSkewDialogState: MutableState<Boolean>, value: Boolean) { showClockSkewDialogState.value = value }

/** Период в секундах: значение поля формы (иначе период из [cfg]), для пользовательского периода — через customPeriodSecondsFromUi. */
private fun resolvedPeriodSeconds(
    cfg: DeviceConfig,
    periodState: MutableState<String>,
    periodCustomState: MutableState<Boolean>,
    periodCustomMinutesState: MutableState<Boolean>,
): Int {
    // A period field that isn't an integer falls back to the low 16 bits of the stored config
    // period; for example cfg.period 0x1003C gives 60.
    val p = readPeriod(periodState).toIntOrNull() ?: (cfg.period and 0xFFFF)
    return if (readPeriodCustom(periodCustomState)) {
        // In custom mode, DeviceConfig.customPeriodSecondsFromUi converts the number using the
        // minutes flag, and its result is returned without the 16-bit mask.
        DeviceConfig.customPeriodSecondsFromUi(p, readPeriodCustomMinutes(periodCustomMinutesState))
    } else {
        // A preset period is cut to 16 bits, so 70000 would become 4464.
        p and 0xFFFF
    }
}

/** Текущие значения формы для шаблона. */
private fun buildFormSnapshot(
    hasStartDelay: Boolean,
    cfg: DeviceConfig,
    periodState: MutableState<String>,
    periodCustomState: MutableState<Boolean>,
    periodCustomMinutesState: MutableState<Boolean>,
    recTypeState: MutableState<DeviceConfig.RecordType>,
    startTypeState: MutableState<DeviceConfig.StartType>,
    blinkingState: MutableState<Boolean>,
    scheduledState: MutableState<Boolean>,
    alarmDateState: MutableState<String>,
    alarmTimeState: MutableState<String>,
    stopDateState: MutableState<String>,
    stopTimeState: MutableState<String>,
    startDelayMinState: MutableState<String>,
): MassConfigTemplateSnapshot {
    val periodLow = resolvedPeriodSeconds(cfg, periodState, periodCustomState, periodCustomMinutesState)
    // The arguments are positional and must follow the snapshot constructor's order. The scheduled
    // flag and both dates are kept only for TIME start; otherwise the dates are null. The start
    // delay is set only when the device supports it and start is BUTTON, and non-numeric text
    // gives null. Hazard thresholds come from cfg, not the form, and are null when cfg.hasHazard
    // is false.
    return MassConfigTemplateSnapshot(
        periodLow,
        readRecType(recTypeState),
        readStartType(startTypeState),
        readBlinking(blinkingState),
        readScheduled(scheduledState) && readStartType(startTypeState) == DeviceConfig.StartType.TIME,
        if (readStartType(startTypeState) == DeviceConfig.StartType.TIME)
            parseDateTimeForDeviceFields(readAlarmDate(alarmDateState), readAlarmTime(alarmTimeState)) else null,
        if (readStartType(startTypeState) == DeviceConfig.StartType.TIME)
            parseDateTimeForDeviceFields(readStopDate(stopDateState), readStopTime(stopTimeState)) else null,
        if (hasStartDelay && readStartType(startTypeState) == DeviceConfig.StartType.BUTTON)
            readStartDelayMin(startDelayMinState).trim().toIntOrNull() else null,
        // Пороги hazard — только при cfg.hasHazard.
        if (cfg.hasHazard) cfg.hazardLvlLo else null,
        if (cfg.hasHazard) cfg.hazardLvlHi else null,
        if (cfg.hasHazard) cfg.hazardTimeLo else null,
        if (cfg.hasHazard) cfg.hazardTimeHi else null,
        if (cfg.hasHazard) cfg.hazardLvlLo2 else null,
        if (cfg.hasHazard) cfg.hazardLvlHi2 else null,
    )
}

/** Переносит значения шаблона [t] в поля формы. */
private fun applyTemplate(
    appLang: AppLanguage,
    nameState: MutableState<String>,
    periodOptions: List<Int>,
    periodCustomState: MutableState<Boolean>,
    periodState: MutableState<String>,
    periodCustomMinutesState: MutableState<Boolean>,
    recTypeState: MutableState<DeviceConfig.RecordType>,
    startTypeState: MutableState<DeviceConfig.StartType>,
    blinkingState: MutableState<Boolean>,
    scheduledState: MutableState<Boolean>,
    alarmDateState: MutableState<String>,
    alarmTimeState: MutableState<String>,
    stopDateState: MutableState<String>,
    stopTimeState: MutableState<String>,
    startDelayMinState: MutableState<String>,
    saveStatusState: MutableState<String>,
    t: LoggerTemplate,
) {
    // Records whether the template name had to be clamped, which selects the status message at the
    // end.
    var nameTrimmedFromTemplate = false
    // A blank template name leaves the current name field as it is.
    if (t.name.isNotBlank()) {
        val clamped = DeviceConfig.clampToDeviceNameLimit(t.name)
        writeName(nameState, clamped)
        nameTrimmedFromTemplate = clamped != t.name
    }
    // Only the low 16 bits of the template period are applied.
    applyPeriodFromSeconds(periodOptions, periodCustomState, periodState, periodCustomMinutesState, t.period and 0xFFFF)
    // valueOf throws on an unknown name, so runCatching keeps the form's current record type.
    writeRecType(recTypeState, runCatching { DeviceConfig.RecordType.valueOf(t.recordType) }.getOrElse { readRecType(recTypeState) })
    // The same fallback applies to the start type, which must be written before the next lines
    // read it.
    writeStartType(startTypeState, runCatching { DeviceConfig.StartType.valueOf(t.startType) }.getOrElse { readStartType(startTypeState) })
    writeBlinking(blinkingState, t.isBlinking)
    // This reads the start type just written, so a scheduled template only stays scheduled if its
    // start type resolved to TIME.
    writeScheduled(scheduledState, t.isScheduled && readStartType(startTypeState) == DeviceConfig.StartType.TIME)
    // Dates are copied only for TIME start; other start types leave the date fields untouched.
    if (readStartType(startTypeState) == DeviceConfig.StartType.TIME) {
        // A null, zero or negative epoch leaves that pair of fields unchanged instead of showing
        // the epoch origin.
        t.timeAlarmEpoch?.takeIf { it > 0L }?.let { e ->
            Instant.ofEpochSecond(e).let { i ->
                writeAlarmDate(alarmDateState, fmtInputDate(i)); writeAlarmTime(alarmTimeState, fmtInputTime(i))
            }
        }
        t.timeRecStopEpoch?.takeIf { it > 0L }?.let { e ->
            Instant.ofEpochSecond(e).let { i ->
                writeStopDate(stopDateState, fmtInputDate(i)); writeStopTime(stopTimeState, fmtInputTime(i))
            }
        }
        applyScheduleDatesIfNeeded(
            alarmDateState,
            alarmTimeState,
            stopDateState,
            stopTimeState,
        )
    }
    // A null delay keeps whatever the field already holds.
    t.startDelayMinutes?.let { writeStartDelayMin(startDelayMinState, it.toString()) }
    // Shows a separate message when the name was shortened, so the user knows the applied name
    // differs from the template.
    setSaveStatus(
        saveStatusState,
        if (nameTrimmedFromTemplate) I18n.string(appLang, TrKey.CONFIG_TEMPLATE_APPLIED_SHORTENED) else I18n.string(appLang, TrKey.CONFIG_TEMPLATE_APPLIED),
    )
}

/**
 * Проверки перед записью (блокировка по хешу, длина имени, корректные даты TIME, задержка старта).
 * @return текст ошибки либо `null`.
 */
private fun validateConfigBeforeWrite(
    manager: DeviceGateway,
    appLang: AppLanguage,
    hasStartDelay: Boolean,
    nameState: MutableState<String>,
    startTypeState: MutableState<DeviceConfig.StartType>,
    alarmDateState: MutableState<String>,
    alarmTimeState: MutableState<String>,
    stopDateState: MutableState<String>,
    stopTimeState: MutableState<String>,
    deviceTimeState: State<Instant?>,
    startDelayMinState: MutableState<String>,
): String? {
    // Checks run in order and return on the first failure, so a hash block hides every later
    // problem.
    if (!manager.instrument.isConfigWriteAllowed()) {
        return I18n.string(appLang, TrKey.CONFIG_WRITE_BLOCKED_HASH)
    }
    if (!DeviceConfig.deviceNameFitsInDeviceBuffer(readName(nameState))) {
        return I18n.string(appLang, TrKey.CONFIG_NAME_TOO_LONG)
    }
    if (readStartType(startTypeState) == DeviceConfig.StartType.TIME) {
        val tStart = parseDateTimeForDeviceFields(readAlarmDate(alarmDateState), readAlarmTime(alarmTimeState))
        val tStop = parseDateTimeForDeviceFields(readStopDate(stopDateState), readStopTime(stopTimeState))
        // Both date pairs must parse before any comparison.
        if (tStart == null || tStop == null) {
            return I18n.string(appLang, TrKey.CONFIG_VALIDATE_DATETIME)
        }
        // Start time is compared with the device's clock, not the local one, so validation fails
        // until device time is known.
        val refNow = readDeviceTime(deviceTimeState)
        if (refNow == null) {
            return I18n.string(appLang, TrKey.CONFIG_VALIDATE_NEED_DEVICE_TIME)
        }
        // isBefore is strict, so a start exactly equal to device time passes.
        if (tStart.isBefore(refNow)) {
            return I18n.string(appLang, TrKey.CONFIG_VALIDATE_START_PAST)
        }
        // A stop equal to the start is rejected; it must be strictly later.
        if (!tStop.isAfter(tStart)) {
            return I18n.string(appLang, TrKey.CONFIG_VALIDATE_STOP_AFTER_START)
        }
    }
    // The delay is checked only where the form includes it, matching when buildFormSnapshot stores
    // it.
    if (hasStartDelay && readStartType(startTypeState) == DeviceConfig.StartType.BUTTON) {
        val delay = readStartDelayMin(startDelayMinState).trim().toIntOrNull()
        if (delay == null || !DeviceConfig.isValidStartDelayMinutes(delay)) {
            // Empty or non-numeric text gives null and fails like an out-of-range value; 60 is
            // filled into the message format.
            return I18n.string(appLang, TrKey.CONFIG_VALIDATE_START_DELAY_FMT, 60)
        }
    }
    // Null means every check passed and the write may go ahead.
    return null
}
