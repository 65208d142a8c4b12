/*
 * Compose helpers for a device configuration form: a start-type dropdown, handlers that write user
 * edits into caller-owned MutableState holders, and routines that copy a stored configuration into
 * those holders. The caller creates every state object and passes it in, so each write here
 * changes what the form shows on the next recomposition. Restoring a previous configuration passes
 * a callback to LastConfigStore.apply; that callback uses applyLastConfigEntry, which relies on
 * applyPeriodFromSeconds, fmtInputDate, fmtInputTime and applyScheduleDatesIfNeeded. The status
 * text is set after that call returns.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LastConfigStore
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu

// Поле типа запуска и выпадающее меню внутри ExposedDropdownMenuBox.
@Composable
private fun ExposedDropdownMenuBoxScope.StartTypeDropdown(
    isDarkTheme: Boolean,
    startType: MutableState<DeviceConfig.StartType>,
    startTypeExpanded: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
) {
    // The field is read-only and ignores edits. It is anchored as PrimaryNotEditable, so tapping
    // it only opens or closes the menu driven by startTypeExpanded.
    DsCompactOutlinedField(
        value = localizedTitle(startType.value),
        onValueChange = {},
        isDarkTheme = isDarkTheme,
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        readOnly = true,
        textStyle = MaterialTheme.typography.bodySmall,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = startTypeExpanded.value) },
    )
    // Closing the menu is done only by clearing startTypeExpanded, both on dismiss and after a
    // choice.
    DsExposedDropdownMenu(
        expanded = startTypeExpanded.value,
        onDismissRequest = { startTypeExpanded.value = false },
        isDarkTheme = isDarkTheme,
    ) {
        // UNKNOWN is never offered as a choice, though it can still be shown if startType already
        // holds it.
        DeviceConfig.StartType.entries.filterNot { it == DeviceConfig.StartType.UNKNOWN }.forEach { st ->
            DropdownMenuItem(
                text = { Text(text = localizedTitle(st), style = MaterialTheme.typography.bodySmall) },
                onClick = {
                    startType.value = st
                    startTypeExpanded.value = false
                    if (st == DeviceConfig.StartType.TIME) {
                        // Only a switch to TIME runs the schedule helper on the four date and time
                        // states; other start types leave those fields untouched.
                        applyScheduleDatesIfNeeded(alarmDate, alarmTime, stopDate, stopTime)
                    }
                },
            )
        }
    }
}

/**
 * These small handlers store values exactly as given, with no format or range check.
 */
private fun onBlinkingChange(blinking: MutableState<Boolean>, checked: Boolean) {
    blinking.value = checked
}

private fun onScheduledChange(isScheduled: MutableState<Boolean>, checked: Boolean) {
    isScheduled.value = checked
}

private fun onStartDelayMinutesChange(
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
    input: String,
) {
    // Только цифры, не более двух.
    startDelayMin.value = input.filter { it.isDigit() }.take(2)
    // With the existing filter, an input such as "1a2b3" becomes "12". The status string is then
    // cleared so an old save message does not stay after an edit.
    saveStatus.value = ""
}

private fun onAlarmDateChange(alarmDate: MutableState<String>, value: String) {
    alarmDate.value = value
}

private fun onAlarmTimeChange(alarmTime: MutableState<String>, value: String) {
    alarmTime.value = value
}

private fun onStopDateChange(stopDate: MutableState<String>, value: String) {
    stopDate.value = value
}

private fun onStopTimeChange(stopTime: MutableState<String>, value: String) {
    stopTime.value = value
}

// Переносит сохранённую конфигурацию в поля формы.
private fun applyLastConfigEntry(
    name: MutableState<String>,
    periodOptions: List<PeriodOpt>,
    periodCustom: MutableState<Boolean>,
    period: MutableState<PeriodOpt>,
    periodCustomMinutes: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    isScheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    entry: LastConfigStore.Entry,
) {
    name.value = entry.name
    // The "and 0xFFFF" keeps only the low 16 bits of the stored period before it is passed as
    // seconds. For example, 70000 becomes 4464.
    applyPeriodFromSeconds(periodOptions, periodCustom, period, periodCustomMinutes, entry.period.toInt() and 0xFFFF)
    recType.value = entry.recordType
    startType.value = entry.startType
    blinking.value = entry.isBlinking
    // The scheduled flag survives only when the start type is TIME, so a stored true with any
    // other start type becomes false.
    isScheduled.value = entry.isScheduled && entry.startType == DeviceConfig.StartType.TIME
    // Даты и время берутся только для запуска по времени.
    if (entry.startType == DeviceConfig.StartType.TIME) {
        // A null timestamp leaves the current date and time fields unchanged, and the schedule
        // helper below then sees whatever values they hold.
        entry.timeAlarm?.let {
            alarmDate.value = fmtInputDate(it)
            alarmTime.value = fmtInputTime(it)
        }
        entry.timeRecStop?.let {
            stopDate.value = fmtInputDate(it)
            stopTime.value = fmtInputTime(it)
        }
        applyScheduleDatesIfNeeded(alarmDate, alarmTime, stopDate, stopTime)
    }
    // A null delay keeps whatever the delay field already holds instead of clearing it.
    entry.startDelayMinutes?.let {
        startDelayMin.value = it.toString()
    }
}

private fun applyPreviousConfig(
    appLang: AppLanguage,
    name: MutableState<String>,
    periodOptions: List<PeriodOpt>,
    periodCustom: MutableState<Boolean>,
    period: MutableState<PeriodOpt>,
    periodCustomMinutes: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    isScheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
) {
    // The entry reaches the form only through this callback, so every field assignment depends on
    // LastConfigStore invoking it.
    LastConfigStore.apply { entry: LastConfigStore.Entry ->
        applyLastConfigEntry(
            name, periodOptions, periodCustom, period, periodCustomMinutes, recType, startType, blinking,
            isScheduled, alarmDate, alarmTime, stopDate, stopTime, startDelayMin, entry,
        )
    }
    // The applied message is set after the LastConfigStore call returns, whether or not the
    // callback ran.
    setSaveStatus(saveStatus, I18n.string(appLang, TrKey.CONFIG_PREVIOUS_APPLIED))
}

/**
 * Success and failure both write their message into the same status state.
 */
private fun onSaveResult(saveStatus: MutableState<String>, ok: Boolean, message: String) {
    setSaveStatus(saveStatus, message)
}
