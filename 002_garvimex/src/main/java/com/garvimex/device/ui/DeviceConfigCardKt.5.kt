/*
 * Renders the editable body of a device configuration form, bound entirely to MutableState holders
 * that the caller creates and keeps. Each control reads one holder and writes the user's choice
 * straight back into it, so this composable stores no form data of its own and never saves
 * anything. The only state it owns is the open or closed flag of each dropdown, kept with
 * remember. The readOnlyFromEcl flag turns every input into a display-only or disabled control.
 * The current start type decides which sections appear: TIME adds the daily-cycle box and the
 * start and stop date-time rows, and BUTTON adds the start-delay field when hasStartDelay is true.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.LabeledField

// Inner content of the device configuration card: name, recording interval and type,
// start type, blinking / daily cycle flags, start delay and start/stop time fields.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeviceConfigCardContent(
    name: MutableState<String>,
    isDark: Boolean,
    readOnlyFromEcl: Boolean,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    cfg: DeviceConfig,
    appLang: AppLanguage,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    periodCustomMinutes: MutableState<Boolean>,
    periodOptions: List<String>,
    recType: MutableState<DeviceConfig.RecType>,
    startType: MutableState<DeviceConfig.StartType>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String?>,
    showAlarmDatePicker: MutableState<Boolean>,
    showAlarmTimePicker: MutableState<Boolean>,
    showStopDatePicker: MutableState<Boolean>,
    showStopTimePicker: MutableState<Boolean>,
) {
    // Every keystroke goes through DeviceConfig.sanitizeName and is capped at 19 characters before
    // it reaches name, so name only ever holds text that passed the filter.
    LabeledField(
        t(TrKey.CONFIG_DEVICE_NAME),
        name.value,
        { name.value = it },
        isDark,
        maxLength = 19,
        filter = DeviceConfig.Companion::sanitizeName,
        readOnly = readOnlyFromEcl,
    )
    Spacer(Modifier.height(12.dp))
    // The interval and record-type columns each take weight 1f, so they split the row width
    // equally, with a 12 dp gap between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The open state is remembered inside this composable and not passed in, so it starts
        // closed again whenever the card leaves and re-enters composition.
        val periodExpanded = remember { mutableStateOf(false) }
        // A blank or non-numeric period falls back to the low 16 bits of the stored config, so a
        // cfg.period of 0x0001003C gives 60. This value is only read when no custom mode is
        // active.
        val periodSeconds = period.value.toIntOrNull() ?: (cfg.period and 0xFFFF)
        // The unit suffix only matters in custom mode, where period holds minutes when
        // periodCustomMinutes is true and seconds otherwise.
        val periodUnitLabel = if (periodCustomMinutes.value) t(TrKey.DATA_MIN_SHORT) else t(TrKey.DATA_SEC_SHORT)
        // There are three cases. A preset is formatted by devicePeriodStr. An empty custom value
        // shows a blank field. A custom value is shown raw with its unit, so "15" in minutes mode
        // reads as "15" followed by the short minutes label.
        val periodCustomFieldText = if (!periodCustom.value) devicePeriodStr(periodSeconds, appLang)
        else if (period.value.isEmpty()) ""
        else "${period.value} $periodUnitLabel"
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                t(TrKey.CONFIG_RECORDING_INTERVAL),
                modifier = Modifier.padding(bottom = 4.dp),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
            )
            // In read-only mode the interval is shown as plain text with no menu, so period and
            // the custom flags cannot change here.
            if (readOnlyFromEcl) {
                DsCompactOutlinedField(
                    value = periodCustomFieldText,
                    onValueChange = {},
                    isDark = isDark,
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall,
                )
            } else {
                ExposedDropdownMenuBox(
                    expanded = periodExpanded.value,
                    onExpandedChange = { periodExpanded.value = it },
                ) {
                    // The field is read-only and ignores edits, so this composable never changes
                    // period through typing. The PrimaryNotEditable anchor makes a tap anywhere on
                    // the field toggle the menu.
                    TextField(
                        value = periodCustomFieldText,
                        onValueChange = {},
                        readOnly = true,
                        singleLine = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = periodExpanded.value) },
                        colors = textFieldColors(isDark),
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).then(Modifier.fillMaxWidth()),
                        textStyle = MaterialTheme.typography.bodySmall,
                    )
                    // This menu is only composed while it is open. The record-type and start-type
                    // menus below are always composed and rely on their expanded argument instead.
                    if (periodExpanded.value) {
                        ExposedDropdownMenu(
                            expanded = periodExpanded.value,
                            onDismissRequest = { periodExpanded.value = false },
                            containerColor = DS.surfaceElevated(isDark),
                            shape = RoundedCornerShape(8),
                            border = BorderStroke(1.dp, DS.outline(isDark)),
                            shadowElevation = 0.dp,
                        ) {
                            // Each option is a seconds count stored as a string. The label uses
                            // its integer form, and period receives the raw string unchanged.
                            periodOptions.forEach { sec ->
                                val secInt = sec.toIntOrNull() ?: 0
                                DropdownMenuItem(
                                    text = { Text(devicePeriodStr(secInt, appLang)) },
                                    onClick = {
                                        periodCustom.value = false
                                        period.value = sec
                                        periodExpanded.value = false
                                    },
                                )
                            }
                            // Choosing custom seconds only changes the mode flags and leaves
                            // period as it was. A previous preset of "60" therefore shows as "60"
                            // with the seconds label until period is changed.
                            DropdownMenuItem(
                                text = { Text(t(TrKey.CUSTOM)) },
                                onClick = {
                                    periodCustom.value = true
                                    periodCustomMinutes.value = false
                                    periodExpanded.value = false
                                },
                            )
                            // Same as the seconds entry, but it switches the unit to minutes. The
                            // kept value "60" would then read as 60 minutes, not 60 seconds.
                            DropdownMenuItem(
                                text = { Text(t(TrKey.CUSTOM) + " " + t(TrKey.DATA_MIN_SHORT)) },
                                onClick = {
                                    periodCustom.value = true
                                    periodCustomMinutes.value = true
                                    periodExpanded.value = false
                                },
                            )
                        }
                    }
                }
            }
        }
        // This is a separate open flag from the interval menu, so the two dropdowns open and close
        // independently.
        val recExpanded = remember { mutableStateOf(false) }
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                t(TrKey.CONFIG_RECORD_TYPE),
                modifier = Modifier.padding(bottom = 4.dp),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
            )
            // The read-only form shows the same localized title as the dropdown field, so
            // switching modes does not change the displayed text.
            if (readOnlyFromEcl) {
                DsCompactOutlinedField(
                    value = recType.value.localizedTitle(),
                    onValueChange = {},
                    isDark = isDark,
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall,
                )
            } else {
                ExposedDropdownMenuBox(
                    expanded = recExpanded.value,
                    onExpandedChange = { recExpanded.value = it },
                ) {
                    TextField(
                        value = recType.value.localizedTitle(),
                        onValueChange = {},
                        readOnly = true,
                        singleLine = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = recExpanded.value) },
                        colors = textFieldColors(isDark),
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodySmall,
                    )
                    ExposedDropdownMenu(
                        expanded = recExpanded.value,
                        onDismissRequest = { recExpanded.value = false },
                        containerColor = DS.surfaceElevated(isDark),
                        shape = RoundedCornerShape(8),
                        border = BorderStroke(1.dp, DS.outline(isDark)),
                        shadowElevation = 0.dp,
                    ) {
                        // The options follow the declaration order of RecType.entries. Picking one
                        // writes the enum value and closes the menu in the same click.
                        DeviceConfig.RecType.entries.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item.localizedTitle()) },
                                onClick = {
                                    recType.value = item
                                    recExpanded.value = false
                                },
                            )
                        }
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    // The run block scopes stExpanded to the start-type section so its name does not leak into the
    // rest of the function.
    run {
        val stExpanded = remember { mutableStateOf(false) }
        Column {
            Text(
                t(TrKey.CONFIG_START_TYPE),
                modifier = Modifier.padding(bottom = 4.dp),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
            )
            // Start type drives the conditional sections below. In read-only mode they still show
            // or hide according to the current value, but their inputs are disabled.
            if (readOnlyFromEcl) {
                DsCompactOutlinedField(
                    value = startType.value.localizedTitle(),
                    onValueChange = {},
                    isDark = isDark,
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall,
                )
            } else {
                ExposedDropdownMenuBox(
                    expanded = stExpanded.value,
                    onExpandedChange = { stExpanded.value = it },
                ) {
                    TextField(
                        value = startType.value.localizedTitle(),
                        onValueChange = {},
                        readOnly = true,
                        singleLine = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = stExpanded.value) },
                        colors = textFieldColors(isDark),
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodySmall,
                    )
                    ExposedDropdownMenu(
                        expanded = stExpanded.value,
                        onDismissRequest = { stExpanded.value = false },
                        containerColor = DS.surfaceElevated(isDark),
                        shape = RoundedCornerShape(8),
                        border = BorderStroke(1.dp, DS.outline(isDark)),
                        shadowElevation = 0.dp,
                    ) {
                        // Changing the start type here takes effect at the next recomposition,
                        // which shows or hides the daily-cycle box, the start-delay field and the
                        // date-time rows.
                        DeviceConfig.StartType.entries.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item.localizedTitle()) },
                                onClick = {
                                    startType.value = item
                                    stExpanded.value = false
                                },
                            )
                        }
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This box uses enabled rather than a read-only flag, so in read-only mode it is disabled
        // but still shows the current value.
        DeviceDsCheckRow(
            checked = blinking.value,
            label = t(TrKey.CONFIG_BLINKING_10S),
            onCheckedChange = { blinking.value = it },
            isDark = isDark,
            toolTipText = t(TrKey.CONFIG_BLINKING_TOOLTIP),
            enabled = !readOnlyFromEcl,
        )
        // The daily-cycle box is only shown for TIME starts. Hiding it does not reset scheduled,
        // so a value set earlier stays in state after the start type changes.
        if (startType.value == DeviceConfig.StartType.TIME) {
            DeviceDsCheckRow(
                checked = scheduled.value,
                label = t(TrKey.CONFIG_DAILY_CYCLE),
                onCheckedChange = { scheduled.value = it },
                isDark = isDark,
                toolTipText = t(TrKey.CONFIG_DAILY_CYCLE_TOOLTIP),
                enabled = !readOnlyFromEcl,
            )
        }
    }
    // Both conditions must hold: the device must support a start delay, and the start must be by
    // button. With a TIME start the field is hidden and startDelayMin keeps its last text.
    if (hasStartDelay && startType.value == DeviceConfig.StartType.BUTTON) {
        Spacer(Modifier.height(10.dp))
        LabeledField(
            label = t(TrKey.CONFIG_START_DELAY_MIN),
            value = startDelayMin.value,
            onValueChange = {
                startDelayMin.value = it
                saveStatus.value = null
            },
            isDark = isDark,
            placeholder = "0",
            readOnly = readOnlyFromEcl,
        )
    }
    // The start and stop rows appear together and split the width equally. Their date and time
    // texts are stored as typed, independently of the pickers.
    if (startType.value == DeviceConfig.StartType.TIME) {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The picker callbacks only set the show flags to true. This composable never sets
            // them back to false, so whoever shows the pickers must clear them.
            DeviceDateTimeInputRow(
                label = t(TrKey.CONFIG_START_LABEL),
                dateText = alarmDate.value,
                timeText = alarmTime.value,
                onDateChange = { alarmDate.value = it },
                onTimeChange = { alarmTime.value = it },
                openDatePicker = { showAlarmDatePicker.value = true },
                openTimePicker = { showAlarmTimePicker.value = true },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                enabled = !readOnlyFromEcl,
            )
            // The stop row uses separate date and time state and separate picker flags from the
            // start row, so editing one row never changes the other.
            DeviceDateTimeInputRow(
                label = t(TrKey.CONFIG_STOP_LABEL),
                dateText = stopDate.value,
                timeText = stopTime.value,
                onDateChange = { stopDate.value = it },
                onTimeChange = { stopTime.value = it },
                openDatePicker = { showStopDatePicker.value = true },
                openTimePicker = { showStopTimePicker.value = true },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                enabled = !readOnlyFromEcl,
            )
        }
    }
}
