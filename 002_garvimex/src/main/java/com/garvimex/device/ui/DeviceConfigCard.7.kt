/*
 * Holds the editable configuration form state for one device card: name, logging period, record
 * and start type, blinking, schedule flag, alarm and stop date/time text fields and start delay.
 * Fields are seeded from the Device and reseeded when their remember keys change. The four
 * StateFlows are collected into Compose state. syncFieldsFromDeviceConfig copies a DeviceConfig
 * into every field. Schedule dates can be moved forward through bumpPastScheduleDateFields. The
 * picker callbacks write formatted text and close their picker.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.masswrite.MassConfigWriteUiState
import com.garvimex.theme.ActionToastController
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.StateFlow

@Composable
fun DeviceConfigCard(
    device: Device,
    offlineDevice: StateFlow<Device>,
    deviceTimeFlow: StateFlow<Instant>,
    uiRevision: StateFlow<Long>,
    massWriteState: StateFlow<MassConfigWriteUiState>,
    periodOptions: List<Int>,
    readOnlyFromEcl: Boolean,
) {
    val offlineDev by offlineDevice.collectAsState()
    val deviceTime by deviceTimeFlow.collectAsState()
    val uiRev by uiRevision.collectAsState()
    val massWriteUi by massWriteState.collectAsState()

    // Keyed only on device.id, so a new cfgName for the same device does not reset a name the user
    // is editing; the stored name is clamped to the device limit.
    var name by remember(device.id) { mutableStateOf(DeviceConfig.clampToDeviceNameLimit(device.cfgName)) }
    // Reseeded whenever cfgPeriodSeconds changes, always as plain seconds text; the custom flags
    // below are not reset with it.
    var period by remember(
        device.id,
        device.cfgPeriodSeconds,
    ) {
        mutableStateOf(device.cfgPeriodSeconds.toString())
    }
    // Both custom-period flags keep their value until applyPeriodFromSeconds sets them or the
    // device id changes.
    var periodCustom by remember(device.id) { mutableStateOf(false) }
    var periodCustomMinutes by remember(device.id) { mutableStateOf(false) }
    var recType by remember(
        device.id,
        device.recordType,
    ) { mutableStateOf(device.recordType) }
    var startType by remember(device.id, device.startType) { mutableStateOf(device.startType) }
    var blinking by remember(device.id, device.isBlinking) { mutableStateOf(device.isBlinking) }
    var scheduled by remember(device.id, device.isScheduled) { mutableStateOf(device.isScheduled) }

    // The zone is captured once and serves as a remember key and as the zone for converting picked
    // dates to instants.
    val zoneCfg = remember { ZoneId.systemDefault() }
    val nowInstantForSchedule = deviceTime
    // Reseeded when the device reports new rx/seen times; a timeAlarm of zero or less falls back
    // to the device clock at seed time.
    var alarmDate by remember(device.id, device.lastRxAt, device.lastSeenAt, zoneCfg) {
        val ms = device.timeAlarm
        val inst = if (ms > 0L) Instant.ofEpochMilli(ms) else nowInstantForSchedule
        mutableStateOf(fmtInputDate(inst))
    }
    var alarmTime by remember(device.id, device.lastRxAt, device.lastSeenAt, zoneCfg) {
        val ms = device.timeAlarm
        val inst = if (ms > 0L) Instant.ofEpochMilli(ms) else nowInstantForSchedule
        mutableStateOf(fmtInputTime(inst))
    }
    var stopDate by remember(device.id, device.lastRxAt, device.lastSeenAt, zoneCfg) {
        // По умолчанию stop пустой — берём из памяти устройства только если он есть.
        val ms = device.timeRecStop
        mutableStateOf(if (ms > 0L) fmtInputDate(Instant.ofEpochMilli(ms)) else "")
    }
    var stopTime by remember(device.id, device.lastRxAt, device.lastSeenAt, zoneCfg) {
        val ms = device.timeRecStop
        // A missing stop time defaults to 12:00 while the stop date stays blank.
        mutableStateOf(if (ms > 0L) fmtInputTime(Instant.ofEpochMilli(ms)) else "12:00")
    }
    var startDelayMin by remember(device.id, device.startDelayMinutes) {
        mutableStateOf(device.startDelayMinutes.toString())
    }
    // Picker visibility flags are not keyed, so they survive a switch to another device.
    var showAlarmDatePicker by remember { mutableStateOf(false) }
    var showStopDatePicker by remember { mutableStateOf(false) }
    var showAlarmTimePicker by remember { mutableStateOf(false) }
    var showStopTimePicker by remember { mutableStateOf(false) }

    // A period outside the preset options is shown in the custom editor (seconds or minutes).
    fun applyPeriodFromSeconds(low: Int) {
        // With options [60, 300], a low value of 90 goes to the custom editor and
        // customPeriodUiFromSeconds decides the text and the minutes flag; 300 is shown as "300"
        // with minutes off.
        val custom = low !in periodOptions
        periodCustom = custom
        if (custom) {
            val (text, inMinutes) = DeviceConfig.customPeriodUiFromSeconds(low)
            period = text
            periodCustomMinutes = inMinutes
        } else {
            period = low.toString()
            periodCustomMinutes = false
        }
    }

    // For example, a stored period of 0x0001003C gives a 60-second interval.
    fun syncFieldsFromDeviceConfig(source: DeviceConfig) {
        name = DeviceConfig.clampToDeviceNameLimit(source.name)
        // Only the low 16 bits of the stored period are the interval in seconds.
        applyPeriodFromSeconds(source.period and 0xFFFF)
        recType = source.recordType
        startType = source.startType
        blinking = source.isBlinking
        scheduled = source.isScheduled
        alarmDate = fmtInputDate(source.timeAlarm)
        alarmTime = fmtInputTime(source.timeAlarm)
        stopDate = fmtInputDate(source.timeRecStop)
        stopTime = fmtInputTime(source.timeRecStop)
        startDelayMin = source.startDelayMinutes.toString()
        // Runs only after every field is assigned, because the bump reads the freshly written date
        // and time fields; it is skipped when read-only or when the start is not time-based.
        if (!readOnlyFromEcl && source.startType == DeviceConfig.StartType.TIME) {
            val (start, stop) =
                bumpPastScheduleDateFields(
                    alarmDate,
                    alarmTime,
                    stopDate,
                    stopTime,
                )
            alarmDate = start.first
            alarmTime = start.second
            stopDate = stop.first
            stopTime = stop.second
        }
    }

    // Applies the same forward bump on demand, with no start-type or read-only check.
    fun applyScheduleDatesIfNeeded() {
        val (start, stop) =
            bumpPastScheduleDateFields(
                alarmDate,
                alarmTime,
                stopDate,
                stopTime,
            )
        alarmDate = start.first
        alarmTime = start.second
        stopDate = stop.first
        stopTime = stop.second
    }

    // Keyed on device.id, so a status message clears when the card shows another device.
    var saveStatus by remember(device.id) { mutableStateOf("") }

    fun setSaveStatus(msg: String) {
        saveStatus = msg
        // A blank message still clears the status but shows no toast.
        if (msg.isNotBlank()) {
            ActionToastController.show(msg)
        }
    }

    var templateExpanded by remember(device.id) { mutableStateOf(false) }

    // The picked day becomes midnight in zoneCfg, so fmtInputDate receives an Instant.
    val onAlarmDateSelected: (LocalDate) -> Unit = { selected ->
        val instant = selected.atStartOfDay(zoneCfg).toInstant()
        alarmDate = fmtInputDate(instant)
        showAlarmDatePicker = false
    }

    val onStopDateSelected: (LocalDate) -> Unit = { selected ->
        val instant = selected.atStartOfDay(zoneCfg).toInstant()
        stopDate = fmtInputDate(instant)
        showStopDatePicker = false
    }

    // Times are formatted straight from LocalTime, with no zone conversion.
    val onAlarmTimeSelected: (LocalTime) -> Unit = { t ->
        alarmTime = fmtInputTimeFromLocalTime(t)
        showAlarmTimePicker = false
    }

    val onStopTimeSelected: (LocalTime) -> Unit = { t ->
        stopTime = fmtInputTimeFromLocalTime(t)
        showStopTimePicker = false
    }

}
