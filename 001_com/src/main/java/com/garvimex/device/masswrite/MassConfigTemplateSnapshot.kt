/*
 * Captures the logger settings that a mass write copies onto other devices. A snapshot is built
 * from a stored LoggerTemplate or from a live DeviceConfig, can be checked with scheduleError, and
 * is then written onto each target by applyTo. Optional fields are null when the source lacks
 * them. applyTo writes an optional value only when it is non-null and the target supports that
 * field, so otherwise the target keeps its own value.
 */
package com.garvimex.device.masswrite

import com.garvimex.TrKey
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfig.RecordType
import com.garvimex.device.DeviceConfig.StartType
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.recordingScheduleError
import java.time.Instant

/**
 * Настройки, которые переносим на другие логгеры.
 * Без серийника и MAC.
 */
data class MassConfigTemplateSnapshot(
    val periodLow: Int,
    val recordType: DeviceConfig.RecordType,
    val startType: DeviceConfig.StartType,
    val isBlinking: Boolean,
    val isScheduled: Boolean = false,
    val timeAlarm: Instant? = null,
    val timeRecStop: Instant? = null,
    val startDelayMinutes: Int? = null,
    val hazardLvlLo: Int? = null,
    val hazardLvlHi: Int? = null,
    val hazardTimeLo: Int? = null,
    val hazardTimeHi: Int? = null,
    val hazardLvlLo2: Int? = null,
    val hazardLvlHi2: Int? = null,
) {
    /**
     * Passes this snapshot's start type and both times to recordingScheduleError; now defaults to
     * the current instant, and callers can pass a fixed one.
     */
    internal fun scheduleError(now: Instant = Instant.now()): TrKey? =
        recordingScheduleError(startType, timeAlarm, timeRecStop, now)

    fun applyTo(cfg: DeviceConfig, deviceName: String) {
        // The name comes from the caller for each target, so every logger keeps its own name,
        // clamped to the device limit.
        cfg.name = DeviceConfig.clampToDeviceNameLimit(deviceName)
        cfg.periodSeconds = periodLow
        cfg.recordType = recordType
        cfg.startType = startType
        cfg.isBlinking = isBlinking
        // The scheduling flag is written as false unless the start type is TIME; for example,
        // BUTTON with isScheduled true writes false.
        cfg.isScheduled = isScheduled && startType == DeviceConfig.StartType.TIME
        if (startType == DeviceConfig.StartType.TIME) {
            timeAlarm?.let {
                cfg.timeAlarm = it
                // The cycle start gets the same instant as the alarm; a null time leaves the
                // target's existing value unchanged.
                cfg.timeCycleStart = it
            }
            timeRecStop?.let { cfg.timeRecStop = it }
        }
        // The delay is written only for a BUTTON start on a target that has the field; otherwise
        // the target's delay is kept.
        if (cfg.hasStartDelayField && startDelayMinutes != null &&
            startType == DeviceConfig.StartType.BUTTON
        ) {
            cfg.startDelayMinutes = startDelayMinutes
        }
        // Null hazard values are skipped, so a snapshot from a device without hazard fields leaves
        // the target's thresholds as they were.
        if (cfg.hasHazard) {
            hazardLvlLo?.let { cfg.hazardLvlLo = it }
            hazardLvlHi?.let { cfg.hazardLvlHi = it }
            hazardTimeLo?.let { cfg.hazardTimeLo = it }
            hazardTimeHi?.let { cfg.hazardTimeHi = it }
            hazardLvlLo2?.let { cfg.hazardLvlLo2 = it }
            hazardLvlHi2?.let { cfg.hazardLvlHi2 = it }
        }
    }

    companion object {
        /** Из шаблона логгера; неизвестные типы заменяются значениями по умолчанию. */
        fun fromLoggerTemplate(t: LoggerTemplate): MassConfigTemplateSnapshot {
            // valueOf throws on an unknown name, and runCatching turns that into the BUTTON
            // default.
            val startType = runCatching { StartType.valueOf(t.startType) }
                .getOrDefault(StartType.BUTTON)
            // берём только младшие 16 бит периода
            val period = t.period and 0xFFFF
            val recordType = runCatching { RecordType.valueOf(t.recordType) }
                .getOrDefault(RecordType.REWRITE_CYCLIC)
            val blinking = t.isBlinking
            val scheduled = t.isScheduled && startType == StartType.TIME
            // A missing epoch, or one of zero or below, means no time is set.
            val timeAlarm = t.timeAlarmEpoch?.takeIf { it > 0 }?.let(Instant::ofEpochSecond)
            val timeRecStop = t.timeRecStopEpoch?.takeIf { it > 0 }?.let(Instant::ofEpochSecond)
            return MassConfigTemplateSnapshot(
                periodLow = period,
                recordType = recordType,
                startType = startType,
                isBlinking = blinking,
                isScheduled = scheduled,
                timeAlarm = timeAlarm,
                timeRecStop = timeRecStop,
                startDelayMinutes = t.startDelayMinutes,
                hazardLvlLo = t.hazardLvlLo,
                hazardLvlHi = t.hazardLvlHi,
                hazardTimeLo = t.hazardTimeLo,
                hazardTimeHi = t.hazardTimeHi,
                hazardLvlLo2 = t.hazardLvlLo2,
                hazardLvlHi2 = t.hazardLvlHi2,
            )
        }

        /**
         * Copies the config as it is, including isScheduled unfiltered, because applyTo masks it
         * by start type.
         */
        fun fromLiveConfig(cfg: DeviceConfig): MassConfigTemplateSnapshot {
            return MassConfigTemplateSnapshot(
                periodLow = cfg.periodSeconds,
                recordType = cfg.recordType,
                startType = cfg.startType,
                isBlinking = cfg.isBlinking,
                isScheduled = cfg.isScheduled,
                timeAlarm = cfg.timeAlarm,
                timeRecStop = cfg.timeRecStop,
                startDelayMinutes = if (cfg.hasStartDelayField) cfg.startDelayMinutes else null,
                hazardLvlLo = if (cfg.hasHazard) cfg.hazardLvlLo else null,
                hazardLvlHi = if (cfg.hasHazard) cfg.hazardLvlHi else null,
                hazardTimeLo = if (cfg.hasHazard) cfg.hazardTimeLo else null,
                hazardTimeHi = if (cfg.hasHazard) cfg.hazardTimeHi else null,
                hazardLvlLo2 = if (cfg.hasHazard) cfg.hazardLvlLo2 else null,
                hazardLvlHi2 = if (cfg.hasHazard) cfg.hazardLvlHi2 else null,
            )
        }
    }
}
