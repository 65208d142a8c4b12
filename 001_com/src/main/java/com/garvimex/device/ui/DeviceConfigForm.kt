package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.localizedTitle
import com.garvimex.reports.LocalDatePickerDialog
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LabeledField

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Logger settings form over [DeviceConfigFormState]: header with templates, name, recording interval and
 * type, start mode, flags, start delay, start/stop date and time with a calendar picker.
 * Shared by the device settings card and the mass write sheet.
 */
@Composable
internal fun DeviceConfigForm(
    form: DeviceConfigFormState,
    isDark: Boolean,
    currentTime: Instant,
    onLoadTemplateFile: (LoggerTemplate, String) -> Unit,
    nameFieldLabel: TrKey = TrKey.CONFIG_DEVICE_NAME,
    readOnly: Boolean = false,
    isLocked: Boolean = false,
) {
    val appLang = LocalAppLanguage.current
    // A locked configuration (name starting with "#") is shown like a read-only one.
    val editable = !readOnly && !isLocked
    var showAlarmDatePicker by remember { mutableStateOf(false) }
    var showAlarmTimePicker by remember { mutableStateOf(false) }
    var showStopDatePicker by remember { mutableStateOf(false) }
    var showStopTimePicker by remember { mutableStateOf(false) }

    // The title sits on the left and the template actions on the right. The template actions are
    // hidden for a configuration read from an ECL file.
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
        if (!readOnly) {
            DeviceConfigTemplateActions(form, isDark, currentTime, onLoadTemplateFile)
        }
    }
    Spacer(Modifier.height(10.dp))
    if (isLocked) {
        Text(
            text = t(TrKey.CONFIG_NAME_HASH_BLOCKED),
            color = DS.dangerFg(isDark),
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
    }

    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        // The limit is the device name buffer in encoded bytes, not characters.
        LabeledField(
            label = t(nameFieldLabel),
            value = form.name,
            onValueChange = { form.name = it },
            isDark = isDark,
            maxEncodedBytes = DeviceConfig.DEVICE_NAME_MAX_ENCODED_BYTES,
            encodedByteLength = DeviceConfig.Companion::deviceNameEncodedByteLength,
            readOnly = !editable,
        )
        Spacer(Modifier.height(12.dp))
        // Both columns use weight 1f, so the interval and record-type selectors split the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                ConfigFieldLabel(t(TrKey.CONFIG_RECORDING_INTERVAL), isDark)
                IntervalField(form, isDark, appLang, editable)
            }
            Column(modifier = Modifier.weight(1f)) {
                ConfigFieldLabel(t(TrKey.CONFIG_RECORD_TYPE), isDark)
                // UNKNOWN is never offered, though a config read from the device can hold it.
                ConfigChoiceField(
                    value = form.recordType.localizedTitle(appLang),
                    options = DeviceConfig.RecordType.entries.filter { it != DeviceConfig.RecordType.UNKNOWN },
                    optionTitle = { it.localizedTitle(appLang) },
                    onSelect = { form.recordType = it },
                    isDark = isDark,
                    enabled = editable,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        ConfigFieldLabel(t(TrKey.CONFIG_START_TYPE), isDark)
        ConfigChoiceField(
            value = form.startType.localizedTitle(appLang),
            options = DeviceConfig.StartType.entries.filter { it != DeviceConfig.StartType.UNKNOWN },
            optionTitle = { it.localizedTitle(appLang) },
            onSelect = {
                form.startType = it
                // Picking TIME fills empty or past schedule dates; other choices leave them.
                form.fillScheduleDates()
            },
            isDark = isDark,
            enabled = editable,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Read-only checkboxes stay visible, so their values can still be seen.
            DeviceDsCheckRow(
                checked = form.blinking,
                label = t(TrKey.CONFIG_BLINKING_10S),
                onChange = { form.blinking = it },
                isDark = isDark,
                infoTooltip = t(TrKey.CONFIG_BLINKING_TOOLTIP),
                enabled = editable,
            )
            // The daily cycle applies only to a TIME start. Hiding it keeps the flag as it was.
            if (form.startType == DeviceConfig.StartType.TIME) {
                DeviceDsCheckRow(
                    checked = form.scheduled,
                    label = t(TrKey.CONFIG_DAILY_CYCLE),
                    onChange = { form.scheduled = it },
                    isDark = isDark,
                    infoTooltip = t(TrKey.CONFIG_DAILY_CYCLE_TOOLTIP),
                    enabled = editable,
                )
            }
        }
        // The start delay exists only on devices that support it, and only for a BUTTON start.
        if (form.showsStartDelay) {
            Spacer(Modifier.height(10.dp))
            LabeledField(
                label = t(TrKey.CONFIG_START_DELAY_MIN),
                value = form.startDelayText.orEmpty(),
                // Digits only, at most two.
                onValueChange = { form.startDelayText = it.filter { ch -> ch.isDigit() }.take(2) },
                isDark = isDark,
                placeholder = "0",
                readOnly = !editable,
            )
            if (!form.startDelayValid) {
                Text(
                    text = t(TrKey.CONFIG_VALIDATE_START_DELAY_FMT, DeviceConfig.START_DELAY_MAX_MINUTES),
                    color = DS.dangerFg(isDark),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        // Start and stop date/time exist only for TIME starts.
        if (form.startType == DeviceConfig.StartType.TIME) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DeviceDateTimeInputRow(
                    label = t(TrKey.CONFIG_START_LABEL),
                    dateValue = form.alarmDate,
                    timeValue = form.alarmTime,
                    onDateChange = { form.alarmDate = it },
                    onTimeChange = { form.alarmTime = it },
                    onOpenDatePicker = { showAlarmDatePicker = true },
                    onOpenTimePicker = { showAlarmTimePicker = true },
                    isDark = isDark,
                    modifier = Modifier.weight(1f),
                    enabled = editable,
                )
                DeviceDateTimeInputRow(
                    label = t(TrKey.CONFIG_STOP_LABEL),
                    dateValue = form.stopDate,
                    timeValue = form.stopTime,
                    onDateChange = { form.stopDate = it },
                    onTimeChange = { form.stopTime = it },
                    onOpenDatePicker = { showStopDatePicker = true },
                    onOpenTimePicker = { showStopTimePicker = true },
                    isDark = isDark,
                    modifier = Modifier.weight(1f),
                    enabled = editable,
                )
            }
            // The schedule is judged against currentTime, the same moment the caller validates
            // with.
            if (editable) {
                Spacer(Modifier.height(6.dp))
                ScheduleErrorText(form.scheduleError(currentTime), isDark)
            }
        }
    }

    val zoneCfg = ZoneId.systemDefault()
    val todayLocal = LocalDate.now(zoneCfg)
    val alarmLdForStop = parseDeviceDateToLocalDate(form.alarmDate, zoneCfg)
    // The stop date can be neither in the past nor before the start date
    val minStopSelectableDate = maxOf(todayLocal, alarmLdForStop ?: todayLocal) as LocalDate

    // Date pickers
    if (showAlarmDatePicker) {
        // The earliest selectable start date is today, and there is no upper limit.
        LocalDatePickerDialog(
            parseDeviceDateToLocalDate(form.alarmDate, zoneCfg) ?: todayLocal,
            todayLocal,
            null,
            isDark,
            { showAlarmDatePicker = false },
            { picked ->
                form.alarmDate = fmtInputDate(picked.atStartOfDay(zoneCfg).toInstant())
                showAlarmDatePicker = false
            },
        )
    }
    if (showStopDatePicker) {
        LocalDatePickerDialog(
            parseDeviceDateToLocalDate(form.stopDate, zoneCfg) ?: minStopSelectableDate,
            minStopSelectableDate,
            null,
            isDark,
            { showStopDatePicker = false },
            { picked ->
                form.stopDate = fmtInputDate(picked.atStartOfDay(zoneCfg).toInstant())
                showStopDatePicker = false
            },
        )
    }
    // Time pickers (bounds follow the dates the user sees)
    if (showAlarmTimePicker) {
        val today = LocalDate.now(zoneCfg)
        // A start date that is empty, unreadable or in the past is treated as today, so the wheel
        // never offers a time that has already passed.
        val dEff = maxOf(parseDeviceDateToLocalDate(form.alarmDate, zoneCfg) ?: today, today) as LocalDate
        val dayStart = dEff.atStartOfDay(zoneCfg).toInstant()
        // Last millisecond of the day (23:59:59.999). Counting back from the next midnight also
        // gives the right value on days with a clock change.
        val dayEnd = dEff.plusDays(1).atStartOfDay(zoneCfg).minusNanos(1_000_000).toInstant()
        val allowedMin = maxOf(Instant.now(), dayStart)
        val allowedMax = dayEnd
        // If the lower bound ever lands after the end of the day, the bounds swap so the wheel
        // never receives a minimum above its maximum.
        val lo = minOf(allowedMin, allowedMax)
        val hi = maxOf(allowedMin, allowedMax)
        val minT = lo.atZone(zoneCfg).toLocalTime()
        val maxT = hi.atZone(zoneCfg).toLocalTime()
        // A saved time outside the allowed range is pulled to the nearest bound. An unreadable
        // time starts at the minimum.
        val initT = parseInputTimeHms(form.alarmTime)?.coerceIn(minT, maxT) ?: minT
        ReportTimeSecondsWheelDialog(
            initT,
            minT,
            maxT,
            isDark,
            { showAlarmTimePicker = false },
            { picked ->
                form.alarmTime = fmtInputTimeFromLocalTime(picked)
                showAlarmTimePicker = false
            },
        )
    }
    if (showStopTimePicker) {
        val tStart = parseDateTimeForDeviceFields(form.alarmDate, form.alarmTime)
        // The stop time cannot be earlier than now or earlier than the start instant. Without a
        // readable start, only now applies.
        val minStopInstant = maxOf(Instant.now(), tStart ?: Instant.now())
        val parsedStop = parseDeviceDateToLocalDate(form.stopDate, zoneCfg) ?: minStopSelectableDate
        // A stale stop date before the earliest allowed date snaps forward to that date.
        val dEff = maxOf(parsedStop, minStopSelectableDate)
        val dayStart = dEff.atStartOfDay(zoneCfg).toInstant()
        val dayEnd = dEff.plusDays(1).atStartOfDay(zoneCfg).minusNanos(1_000_000).toInstant()
        // On the start date, the earliest stop time is the start time itself. On later days it is
        // midnight.
        val allowedMin = maxOf(minStopInstant, dayStart)
        val allowedMax = dayEnd
        val lo = minOf(allowedMin, allowedMax)
        val hi = maxOf(allowedMin, allowedMax)
        val minT = lo.atZone(zoneCfg).toLocalTime()
        val maxT = hi.atZone(zoneCfg).toLocalTime()
        val initT = parseInputTimeHms(form.stopTime)?.coerceIn(minT, maxT) ?: minT
        ReportTimeSecondsWheelDialog(
            initT,
            minT,
            maxT,
            isDark,
            { showStopTimePicker = false },
            { picked ->
                form.stopTime = fmtInputTimeFromLocalTime(picked)
                showStopTimePicker = false
            },
        )
    }
}

@Composable
private fun ConfigFieldLabel(text: String, isDark: Boolean) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 4.dp),
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Choice from a list. When not editable, shown as a plain read-only field without a menu.
 */
@Composable
private fun <T> ConfigChoiceField(
    value: String,
    options: List<T>,
    optionTitle: (T) -> String,
    onSelect: (T) -> Unit,
    isDark: Boolean,
    enabled: Boolean,
) {
    var expanded by remember { mutableStateOf(false) }
    if (!enabled) {
        DsCompactOutlinedField(
            value = value,
            onValueChange = {},
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
        )
        return
    }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // A read-only anchor: a tap opens the menu instead of the keyboard.
        DsCompactOutlinedField(
            value = value,
            onValueChange = {},
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        DsExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            isDark = isDark,
        ) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = optionTitle(option),
                            color = DS.textPrimary(isDark),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                    onClick = {
                        onSelect(option)
                        expanded = false
                    },
                    contentPadding = DsMenuDefaults.itemPadding,
                )
            }
        }
    }
}

/**
 * Recording interval: a preset from the menu (by label, e.g. "5 min") or a custom interval in seconds or
 * minutes, typed as a number followed by the unit.
 */
@Composable
private fun IntervalField(
    form: DeviceConfigFormState,
    isDark: Boolean,
    appLang: AppLanguage,
    enabled: Boolean,
) {
    var expanded by remember { mutableStateOf(false) }
    val fixed = form.intervalMode == IntervalMode.Fixed
    val text = if (fixed) form.periodSeconds?.let { devicePeriodStr(it, appLang) }.orEmpty() else form.periodText
    val unit = if (form.intervalMode == IntervalMode.Minutes) t(TrKey.DATA_MIN_SHORT) else t(TrKey.DATA_SEC_SHORT)
    val transformation = if (fixed) VisualTransformation.None else intervalSuffixTransformation(unit)
    if (!enabled) {
        DsCompactOutlinedField(
            value = text,
            onValueChange = {},
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            visualTransformation = transformation,
        )
        return
    }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // A preset is picked only from the menu; a custom value is typed, and editInterval keeps it
        // within the custom range.
        DsCompactOutlinedField(
            value = text,
            onValueChange = { form.editInterval(it) },
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(
                    if (fixed) ExposedDropdownMenuAnchorType.PrimaryNotEditable
                    else ExposedDropdownMenuAnchorType.PrimaryEditable,
                    enabled = true,
                ),
            readOnly = fixed,
            isError = form.periodSeconds == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            visualTransformation = transformation,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        DsExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            isDark = isDark,
        ) {
            recordingIntervalPresets.forEach { seconds ->
                IntervalMenuItem(devicePeriodStr(seconds, appLang), isDark) {
                    form.selectInterval(seconds)
                    expanded = false
                }
            }
            // Switching to a custom mode keeps the current period, converted and clamped.
            IntervalMenuItem(t(TrKey.CONFIG_CUSTOM_INTERVAL), isDark) {
                form.selectCustomInterval(inMinutes = false)
                expanded = false
            }
            IntervalMenuItem(t(TrKey.CONFIG_CUSTOM_INTERVAL_MINUTES), isDark) {
                form.selectCustomInterval(inMinutes = true)
                expanded = false
            }
        }
    }
}

@Composable
private fun IntervalMenuItem(label: String, isDark: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.bodySmall,
            )
        },
        onClick = onClick,
        contentPadding = DsMenuDefaults.itemPadding,
    )
}

/**
 * Shows the unit after the typed number, e.g. "15" as "15 min". The caret cannot move into the
 * unit. An empty field stays empty.
 */
private fun intervalSuffixTransformation(unit: String) = VisualTransformation { number ->
    if (number.isEmpty()) {
        TransformedText(number, OffsetMapping.Identity)
    } else {
        TransformedText(number + AnnotatedString(" $unit"), IntervalSuffixOffsetMapping(number))
    }
}
