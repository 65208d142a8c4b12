/*
 * Holds the Compose-observable editing state for a device's recording settings: interval, record
 * and start types, blinking, schedule, start delay and alarm/stop date-time text. The state is
 * seeded from a MassConfigTemplateSnapshot and refilled by load, applyDeviceTemplate or
 * applyPrevious. The interval is kept as text plus an IntervalMode, and the select and edit
 * methods keep the two in step, while periodSeconds turns them back into seconds. snapshot
 * validates every field and merges them into the stored source snapshot, toLoggerTemplate builds
 * on snapshot, and copyForBatch clones the edits for the next device.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garvimex.TrKey
import com.garvimex.common.parseManualDateTime
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LastConfigStore
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.recordingScheduleError
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import java.time.Instant

/** Типичные интервалы записи (секунды). */
val recordingIntervalPresets: List<Int> = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600)

/**
 * Форма задания настроек прибора: имена, интервалы, даты и режим записи.
 */
internal class DeviceConfigFormState(
    initialName: String,
    initial: MassConfigTemplateSnapshot,
    val supportsStartDelay: Boolean,
) {
    var name by mutableStateOf(initialName)

    // Last loaded snapshot; snapshot() copies it, so fields the form never edits, such as the
    // hazard levels, pass through unchanged. applyDeviceTemplate does not replace it.
    private var source by mutableStateOf(initial)

    var recordType by mutableStateOf(initial.recordType)
    var startType by mutableStateOf(initial.startType)
    var blinking by mutableStateOf(initial.isBlinking)
    var scheduled by mutableStateOf(initial.isScheduled)
    var intervalMode by mutableStateOf(IntervalMode.Fixed)
        private set
    var periodText by mutableStateOf("")
        private set
    // Null means no delay entered; null and empty text both count as valid.
    var startDelayText by mutableStateOf<String?>(null)
    var alarmDate by mutableStateOf("")
    var alarmTime by mutableStateOf("")
    var stopDate by mutableStateOf("")
    var stopTime by mutableStateOf("")

    // Runs after the property initializers, so load overwrites the placeholder interval mode and
    // empty text with values derived from periodLow.
    init {
        load(initial)
    }

    val showsStartDelay: Boolean
        get() = supportsStartDelay && startType == DeviceConfig.StartType.BUTTON

    // Valid when the field is hidden, when the text is null or empty, or when it parses to an
    // integer that isValidStartDelayMinutes accepts; text such as "abc" is invalid.
    val startDelayValid: Boolean
        get() = showsStartDelay.not() || startDelayText.orEmpty().isEmpty() ||
            startDelayText?.toIntOrNull()?.let(DeviceConfig.Companion::isValidStartDelayMinutes) == true

    val startInstant: Instant?
        get() = parseManualDateTime("$alarmDate $alarmTime")

    val stopInstant: Instant?
        get() = parseManualDateTime("$stopDate $stopTime")

    // Null when the text is not an integer or is outside the range for the mode. In Minutes mode
    // the value is scaled, so "5" gives 300; Fixed mode accepts 1..65535.
    val periodSeconds: Int?
        get() {
            val raw = periodText.toIntOrNull() ?: return null
            return when (intervalMode) {
                IntervalMode.Fixed -> raw.takeIf { it in 1..65535 }
                IntervalMode.Seconds -> raw.takeIf { it in 1..DeviceConfig.CUSTOM_PERIOD_MAX_SECONDS }
                IntervalMode.Minutes -> raw.takeIf { it in 1..DeviceConfig.CUSTOM_PERIOD_MAX_MINUTES }?.times(60)
            }
        }

    fun timingValid(now: Instant): Boolean =
        periodSeconds != null &&
            startDelayValid &&
            scheduleError(now) == null

    fun scheduleError(now: Instant): TrKey? =
        recordingScheduleError(startType, startInstant, stopInstant, now)

    // Replaces every field except name. Null times become empty date and time strings, and a
    // stored start delay is dropped when the device does not support one.
    fun load(settings: MassConfigTemplateSnapshot) {
        source = settings
        selectInterval(settings.periodLow)
        recordType = settings.recordType
        startType = settings.startType
        blinking = settings.isBlinking
        scheduled = settings.isScheduled
        alarmDate = settings.timeAlarm?.let(::fmtInputDate).orEmpty()
        alarmTime = settings.timeAlarm?.let(::fmtInputTime).orEmpty()
        stopDate = settings.timeRecStop?.let(::fmtInputDate).orEmpty()
        stopTime = settings.timeRecStop?.let(::fmtInputTime).orEmpty()
        startDelayText = settings.startDelayMinutes?.takeIf { supportsStartDelay }?.toString()
    }

    /**
     * Применяет шаблон прибора. Возвращает true, если имя из шаблона пришлось укоротить до лимита прибора.
     */
    fun applyDeviceTemplate(template: LoggerTemplate): Boolean {
        // Unlike load, this keeps source. Record and start type names that valueOf rejects leave
        // the current values, because getOrDefault falls back. Dates change only for TIME starts
        // and only when the template carries them. The return value compares the clamped name with
        // the template's, so it is true only when clamping altered the name.
        val templateSnapshot = MassConfigTemplateSnapshot.fromLoggerTemplate(template)
        if (template.name.isNotBlank()) name = DeviceConfig.clampToDeviceNameLimit(template.name)
        selectInterval(templateSnapshot.periodLow)
        recordType = runCatching { DeviceConfig.RecordType.valueOf(template.recordType) }
            .getOrDefault(recordType)
        startType = runCatching { DeviceConfig.StartType.valueOf(template.startType) }
            .getOrDefault(startType)
        blinking = templateSnapshot.isBlinking
        // Scheduling is kept only for time-based starts.
        scheduled = template.isScheduled && startType == DeviceConfig.StartType.TIME
        if (startType == DeviceConfig.StartType.TIME) {
            templateSnapshot.timeAlarm?.let {
                alarmDate = fmtInputDate(it)
                alarmTime = fmtInputTime(it)
            }
            templateSnapshot.timeRecStop?.let {
                stopDate = fmtInputDate(it)
                stopTime = fmtInputTime(it)
            }
            // Runs after the template times are written, so those values are what
            // bumpPastScheduleDateFields receives.
            fillScheduleDates()
        }
        // A template without a delay leaves the current delay text as it is.
        if (supportsStartDelay) templateSnapshot.startDelayMinutes?.let { startDelayText = it.toString() }
        return template.name.isNotBlank() && name != template.name
    }

    /** Применяет запись из истории последних конфигураций. */
    fun applyPrevious(entry: LastConfigStore.Entry) {
        // The entry name is assigned directly, without the clamp applied inside
        // applyDeviceTemplate, and that method's return value is ignored here.
        name = entry.name
        applyDeviceTemplate(
            LoggerTemplate(
                period = entry.period,
                recordType = entry.recordType.name,
                startType = entry.startType.name,
                isBlinking = entry.isBlinking,
                isScheduled = entry.isScheduled,
                timeAlarmEpoch = entry.timeAlarm?.epochSecond,
                timeRecStopEpoch = entry.timeRecStop?.epochSecond,
                startDelayMinutes = entry.startDelayMinutes,
            ),
        )
    }

    // Presets win over custom modes. For example, 60 becomes Fixed with the text "60", even if
    // customPeriodUiFromSeconds would report minutes. A value that is neither a preset, nor
    // minutes, nor within the custom seconds range also falls back to Fixed, showing the raw
    // seconds.
    fun selectInterval(seconds: Int) {
        val (text, inMinutes) = DeviceConfig.customPeriodUiFromSeconds(seconds)
        intervalMode = when {
            recordingIntervalPresets.contains(seconds) -> IntervalMode.Fixed
            inMinutes -> IntervalMode.Minutes
            seconds in 1..DeviceConfig.CUSTOM_PERIOD_MAX_SECONDS -> IntervalMode.Seconds
            else -> IntervalMode.Fixed
        }
        periodText = if (intervalMode == IntervalMode.Fixed) seconds.toString() else text
    }

    // Invalid current text falls back to 1 second. Converting to minutes uses integer division, so
    // 90 s becomes 1 and 30 s becomes 0 before clamping.
    fun selectCustomInterval(inMinutes: Boolean) {
        val current = periodSeconds ?: 1
        intervalMode = if (inMinutes) IntervalMode.Minutes else IntervalMode.Seconds
        periodText =
            if (inMinutes) DeviceConfig.clampCustomPeriodMinutes(current / 60).toString()
            else DeviceConfig.clampCustomPeriodSeconds(current).toString()
    }

    fun editInterval(text: String) {
        periodText = when (intervalMode) {
            // Typing is ignored in Fixed mode; the return leaves periodText unassigned.
            IntervalMode.Fixed -> return
            IntervalMode.Seconds -> DeviceConfig.sanitizeCustomPeriodInput(text)
            IntervalMode.Minutes -> DeviceConfig.sanitizeCustomPeriodMinutesInput(text)
        }
    }

    fun fillScheduleDates() {
        // Only time-based starts have schedule dates to adjust.
        if (startType != DeviceConfig.StartType.TIME) return
        val (start, stop) = bumpPastScheduleDateFields(alarmDate, alarmTime, stopDate, stopTime)
        alarmDate = start.first
        alarmTime = start.second
        stopDate = stop.first
        stopTime = stop.second
    }

    /**
     * Копия формы для следующего прибора в пакете: те же параметры, имя без числового суффикса `-N`.
     */
    fun copyForBatch(): DeviceConfigFormState {
        // Strips a trailing "-digits" suffix, so "Room-12" becomes "Room", and a blank result
        // becomes "Device". The copy starts from source, then each edited field is copied over,
        // including the privately set interval fields.
        val baseCandidate = name.trim().replace(Regex("-\\d+$"), "").ifBlank { "Device" }
        return DeviceConfigFormState(
            initialName = baseCandidate,
            initial = source,
            supportsStartDelay = supportsStartDelay,
        ).also { copy ->
            copy.recordType = recordType
            copy.startType = startType
            copy.blinking = blinking
            copy.scheduled = scheduled
            copy.intervalMode = intervalMode
            copy.periodText = periodText
            copy.startDelayText = startDelayText
            copy.alarmDate = alarmDate
            copy.alarmTime = alarmTime
            copy.stopDate = stopDate
            copy.stopTime = stopTime
        }
    }

    fun snapshot(now: Instant = Instant.now()): MassConfigTemplateSnapshot? {
        val period = periodSeconds ?: return null
        // When the field is shown, null stays null, but empty text gives 0. Hidden fields always
        // give null.
        val delay = if (showsStartDelay) startDelayText?.let { it.toIntOrNull() ?: 0 } else null
        val timed = startType == DeviceConfig.StartType.TIME
        val start = if (timed) startInstant else null
        val stop = if (timed) stopInstant else null
        // Start types other than TIME are checked with null start and stop times, and those times
        // are stored as null with isScheduled false. Any invalid field yields null instead of a
        // partial snapshot.
        if (!startDelayValid || recordingScheduleError(startType, start, stop, now) != null) return null
        return source.copy(
            periodLow = period,
            recordType = recordType,
            startType = startType,
            isBlinking = blinking,
            isScheduled = timed && scheduled,
            timeAlarm = start,
            timeRecStop = stop,
            startDelayMinutes = delay,
        )
    }

    // The name comes from the form, because the snapshot has no name field. The hazard fields come
    // unchanged from source via snapshot, and the result is null whenever snapshot is.
    fun toLoggerTemplate(now: Instant = Instant.now()): LoggerTemplate? =
        snapshot(now)?.let { snapshot ->
            LoggerTemplate(
                name = name,
                period = snapshot.periodLow,
                recordType = snapshot.recordType.name,
                startType = snapshot.startType.name,
                isBlinking = snapshot.isBlinking,
                isScheduled = snapshot.isScheduled,
                timeAlarmEpoch = snapshot.timeAlarm?.epochSecond,
                timeRecStopEpoch = snapshot.timeRecStop?.epochSecond,
                startDelayMinutes = snapshot.startDelayMinutes,
                hazardLvlLo = snapshot.hazardLvlLo,
                hazardLvlHi = snapshot.hazardLvlHi,
                hazardTimeLo = snapshot.hazardTimeLo,
                hazardTimeHi = snapshot.hazardTimeHi,
                hazardLvlLo2 = snapshot.hazardLvlLo2,
                hazardLvlHi2 = snapshot.hazardLvlHi2,
            )
        }
}
