/*
 * Renders an editable configuration card for a recorder, keeping each field as remembered Compose
 * state that is reset whenever a new config object arrives. A launched effect refills those fields
 * from the connected device, else the offline ECL device, else the passed config, whenever the
 * presentation revision or either serial number changes. The same state holders go by reference to
 * the card content and to three dialogs (template saving, interval-change confirmation, clock
 * skew), and boolean flags control which dialogs are shown. At the end, date and time pickers are
 * bounded so a start never lies in the past and a stop never precedes the start or today.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.reports.LocalDatePickerDialog
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.theme.AppCard
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

private const val RECORDER_PC_CLOCK_SKEW_WARN_SEC = 120L

@Composable
fun DeviceConfigCard(device: Device, isDark: Boolean) {
    val cfg = device.config
    val hasStartDelay = device.hasStartDelayFeature()
    val manager = LocalAppDependencies.current.manager
    val appLang = LocalAppLanguage.current
    val offlineDev = manager.ecl.offlineDevice.collectAsState()
    // True only when no live device is connected but an offline ECL device is loaded; it blocks
    // the automatic schedule fill below and is passed to every part that writes.
    val readOnlyFromEcl = manager.device == null && offlineDev.value != null
    val deviceTime = manager.deviceTime.collectAsState()
    val uiRev = manager.devicePresentationRevision.collectAsState()
    val massWriteUi = MassConfigWriteController.uiState.collectAsState()
    val massWriteActive = massWriteUi.value.isActive
    // The mass-write button is offered only when the desktop UI mode is supported and the current
    // mode is PRO.
    val showMassWriteBtn = UiModePrefs.isDesktopUiModeSupported() && UiModePrefs.mode() == UiMode.PRO
    // Preset interval choices in seconds; a stored interval outside this list is shown as a custom
    // value instead.
    val periodOptions = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600)

    // Refresh the device clock whenever another recorder is connected
    LaunchedEffect(manager.device?.serialNumber) {
        // The key is the live device's serial, so the effect reruns on any change of it, including
        // to or from null when a recorder is unplugged or attached.
        manager.instrument.getDeviceTime()
    }

    // Every field keyed on cfg is rebuilt from that config when a different config object is
    // passed in, discarding unsaved edits; the name is first clamped to the device name limit.
    val name = remember(cfg) { mutableStateOf(DeviceConfig.clampToDeviceNameLimit(cfg.name)) }
    // Only the low 16 bits of the stored period hold the interval in seconds
    val initialPeriodLow = cfg.period and 0xffff
    // Example: a stored period of 65541 (0x10005) masks to 5, which is a preset, so the field
    // shows "5" with no minutes flag; a low value of 7 is not listed and goes through
    // customPeriodUiFromSeconds instead.
    val initialPeriodCustom = initialPeriodLow !in periodOptions
    val initialPeriodUi =
        if (initialPeriodCustom) DeviceConfig.customPeriodUiFromSeconds(initialPeriodLow)
        else initialPeriodLow.toString() to false
    val period = remember(cfg) { mutableStateOf(initialPeriodUi.first) }
    val recType = remember(cfg) { mutableStateOf(cfg.recordType) }
    val startType = remember(cfg) { mutableStateOf(cfg.startType) }
    val blinking = remember(cfg) { mutableStateOf(cfg.isBlinking) }
    val scheduled = remember(cfg) { mutableStateOf(cfg.isScheduled) }
    val alarmDate = remember(cfg) { mutableStateOf(fmtInputDate(cfg.timeAlarm)) }
    val alarmTime = remember(cfg) { mutableStateOf(fmtInputTime(cfg.timeAlarm)) }
    val stopDate = remember(cfg) { mutableStateOf(fmtInputDate(cfg.timeRecStop)) }
    val stopTime = remember(cfg) { mutableStateOf(fmtInputTime(cfg.timeRecStop)) }
    val showAlarmDatePicker = remember { mutableStateOf(false) }
    val showStopDatePicker = remember { mutableStateOf(false) }
    val showAlarmTimePicker = remember { mutableStateOf(false) }
    val showStopTimePicker = remember { mutableStateOf(false) }
    val periodCustom = remember(cfg) { mutableStateOf(initialPeriodCustom) }
    // The minutes flag comes from the second half of the custom conversion, and only when the
    // period is custom; presets always start in seconds.
    val periodCustomMinutes = remember(cfg) { mutableStateOf(initialPeriodCustom && initialPeriodUi.second) }
    val startDelayMin = remember(cfg) { mutableStateOf(cfg.startDelayMinutes.toString()) }

    // Re-read the editable fields from the live device, the offline (ECL) device or the given config
    LaunchedEffect(uiRev.value, device.serialNumber, offlineDev.value?.serialNumber) {
        // The config source prefers the live device, then the offline device, then the cfg
        // parameter, so fields follow whichever recorder is current rather than only the
        // composable's argument.
        syncFieldsFromDeviceConfig(
            readOnlyFromEcl,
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
            manager.device?.config ?: offlineDev.value?.config ?: cfg,
        )
    }

    // Runs on first composition and each time the start type changes; when the type is TIME on an
    // editable device, the schedule fields are filled in as needed.
    LaunchedEffect(startType.value) {
        if (!readOnlyFromEcl && startType.value == DeviceConfig.StartType.TIME) {
            applyScheduleDatesIfNeeded(alarmDate, alarmTime, stopDate, stopTime)
        }
    }

    // Lock state is read from the stored config name, not the edited one, so typing a leading "#"
    // does not lock the card before a save.
    val isLocked = cfg.name.startsWith("#")
    // Shared status text that the card content and the dialogs all write to.
    val saveStatus = remember { mutableStateOf("") }
    val templateExpanded = remember { mutableStateOf(false) }
    val isSavingConfig = remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the card leaves the composition, so a pending
    // save does not outlive the screen.
    val saveScope = rememberCoroutineScope()
    val showSaveDialog = remember { mutableStateOf(false) }
    val templateNameInput = remember { mutableStateOf("") }
    val showIntervalChangeConfirm = remember { mutableStateOf(false) }
    val showClockSkewDialog = remember { mutableStateOf(false) }

    if (showSaveDialog.value) {
        Dialog(onDismissRequest = { showSaveDialog.value = false }) {
            SaveTemplateDialogContent(
                isDark,
                templateNameInput,
                startType,
                alarmDate,
                alarmTime,
                stopDate,
                stopTime,
                name,
                period,
                cfg,
                periodCustom,
                periodCustomMinutes,
                recType,
                blinking,
                scheduled,
                startDelayMin,
                appLang,
                showSaveDialog,
                saveStatus,
            )
        }
    }

    if (showIntervalChangeConfirm.value) {
        Dialog(onDismissRequest = { showIntervalChangeConfirm.value = false }) {
            IntervalChangeConfirmDialogContent(
                isDark,
                saveScope,
                manager,
                appLang,
                cfg,
                name,
                period,
                periodCustom,
                periodCustomMinutes,
                recType,
                startType,
                blinking,
                scheduled,
                alarmDate,
                alarmTime,
                stopDate,
                stopTime,
                hasStartDelay,
                startDelayMin,
                readOnlyFromEcl,
                showIntervalChangeConfirm,
                isSavingConfig,
                saveStatus,
                periodOptions,
            )
        }
    }

    if (showClockSkewDialog.value) {
        // Absolute gap in whole seconds between the recorder clock and this machine, whichever is
        // ahead; for example, a device 90 s behind gives 90. It falls back to 0 when no device
        // time has been read.
        val skewSec = deviceTime.value?.let { abs(Duration.between(it, Instant.now()).seconds) } ?: 0L
        Dialog(onDismissRequest = { showClockSkewDialog.value = false }) {
            ClockSkewDialogContent(
                isDark,
                skewSec,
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
                showClockSkewDialog,
                saveStatus,
                showIntervalChangeConfirm,
                isSavingConfig,
                periodOptions,
            )
        }
    }

    AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
        DeviceConfigCardContent(
            isDark,
            isLocked,
            readOnlyFromEcl,
            name,
            templateNameInput,
            showSaveDialog,
            templateExpanded,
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
            appLang,
            periodOptions,
            saveStatus,
            hasStartDelay,
            cfg,
            showAlarmDatePicker,
            showAlarmTimePicker,
            showStopDatePicker,
            showStopTimePicker,
            showMassWriteBtn,
            massWriteActive,
            manager,
            deviceTime,
            saveScope,
            offlineDev,
            isSavingConfig,
            showClockSkewDialog,
            showIntervalChangeConfirm,
        )
    }

    val zoneCfg = ZoneId.systemDefault()
    val todayLocal = LocalDate.now(zoneCfg)
    // Null when the start date text cannot be parsed; it then counts as today in the bound below.
    val alarmLdForStop = parseDeviceDateToLocalDate(alarmDate.value, zoneCfg)
    // The stop date can be neither in the past nor before the start date
    val minStopSelectableDate = maxOf(todayLocal, alarmLdForStop ?: todayLocal) as LocalDate

    // Date pickers
    if (showAlarmDatePicker.value) {
        // A picked date is stored as the start of that day in the system zone and turned back into
        // the field's text form.
        LocalDatePickerDialog(
            parseDeviceDateToLocalDate(alarmDate.value, zoneCfg) ?: todayLocal,
            todayLocal,
            null,
            isDark,
            { showAlarmDatePicker.value = false },
            { picked ->
                alarmDate.value = fmtInputDate(picked.atStartOfDay(zoneCfg).toInstant())
                showAlarmDatePicker.value = false
            },
        )
    }
    if (showStopDatePicker.value) {
        LocalDatePickerDialog(
            parseDeviceDateToLocalDate(stopDate.value, zoneCfg) ?: minStopSelectableDate,
            minStopSelectableDate,
            null,
            isDark,
            { showStopDatePicker.value = false },
            { picked ->
                stopDate.value = fmtInputDate(picked.atStartOfDay(zoneCfg).toInstant())
                showStopDatePicker.value = false
            },
        )
    }
    // Time pickers (bounds follow the dates the user sees)
    if (showAlarmTimePicker.value) {
        // The effective day is the later of the entered start date and today, so a past date in
        // the field still opens a window that can be chosen.
        val today = LocalDate.now(zoneCfg)
        val dEff = maxOf(parseDeviceDateToLocalDate(alarmDate.value, zoneCfg) ?: today, today) as LocalDate
        val dayStart = dEff.atStartOfDay(zoneCfg).toInstant()
        // The day ends one millisecond before the next local midnight, so the upper bound stays on
        // the same calendar day.
        val dayEnd = dEff.plusDays(1).atStartOfDay(zoneCfg).minusNanos(1_000_000).toInstant()
        val now = Instant.now()
        // On today the earliest time is now; for example, at 14:30:10 the wheel runs from 14:30:10
        // to 23:59:59 and earlier times cannot be picked.
        val allowedMin = maxOf(now, dayStart)
        val allowedMax = dayEnd
        // Ordering the two bounds keeps the minimum no later than the maximum if now has already
        // passed the day's end, such as just after midnight.
        val lo = minOf(allowedMin, allowedMax)
        val hi = maxOf(allowedMin, allowedMax)
        val minT = lo.atZone(zoneCfg).toLocalTime()
        val maxT = hi.atZone(zoneCfg).toLocalTime()
        // An unparseable or missing time opens at the earliest allowed value; a parsed one is
        // clamped into the window.
        val initT = parseInputTimeHms(alarmTime.value)?.coerceIn(minT, maxT) ?: minT
        ReportTimeSecondsWheelDialog(
            initT,
            minT,
            maxT,
            isDark,
            { showAlarmTimePicker.value = false },
            { t ->
                alarmTime.value = t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                showAlarmTimePicker.value = false
            },
        )
    }
    if (showStopTimePicker.value) {
        val tStart = parseDateTimeForDeviceFields(alarmDate.value, alarmTime.value)
        // The stop cannot be earlier than now or the parsed start; if the start cannot be parsed,
        // only now applies.
        val minStopInstant = maxOf(Instant.now(), tStart ?: Instant.now())
        val parsedStop = parseDeviceDateToLocalDate(stopDate.value, zoneCfg) ?: minStopSelectableDate
        // Example: a start of 15 March 09:00 with a stop date of 15 March gives 09:00 as the
        // earliest stop time; a stop date of 16 March allows any time from 00:00.
        val dEff = maxOf(parsedStop, minStopSelectableDate) as LocalDate
        val dayStart = dEff.atStartOfDay(zoneCfg).toInstant()
        val dayEnd = dEff.plusDays(1).atStartOfDay(zoneCfg).minusNanos(1_000_000).toInstant()
        val allowedMin = maxOf(minStopInstant, dayStart)
        val allowedMax = dayEnd
        val lo = minOf(allowedMin, allowedMax)
        val hi = maxOf(allowedMin, allowedMax)
        val minT = lo.atZone(zoneCfg).toLocalTime()
        val maxT = hi.atZone(zoneCfg).toLocalTime()
        // As for the start time, the stored stop time is clamped into the window, and a missing
        // value opens at its lower bound.
        val initT = parseInputTimeHms(stopTime.value)?.coerceIn(minT, maxT) ?: minT
        ReportTimeSecondsWheelDialog(
            initT,
            minT,
            maxT,
            isDark,
            { showStopTimePicker.value = false },
            { t ->
                stopTime.value = t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                showStopTimePicker.value = false
            },
        )
    }
}
