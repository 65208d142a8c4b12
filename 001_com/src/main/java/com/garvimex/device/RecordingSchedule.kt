/*
 * Computes a whole-second scheduling reference and checks timed-recording start and stop instants
 * against limits built from a given time.
 */
package com.garvimex.device

import com.garvimex.TrKey

import java.time.Instant

fun scheduleReferenceTime(
    deviceTime: Instant? = null,
    pcTime: Instant = Instant.now(),
): Instant {
    // Takes the later clock, using the PC time when the device time is null, then drops the
    // sub-second part, so 10:00:05.7 becomes 10:00:05.
    val reference = maxOf(pcTime, deviceTime ?: pcTime)
    return Instant.ofEpochSecond(reference.epochSecond)
}

fun recordingScheduleError(
    startType: DeviceConfig.StartType,
    start: Instant?,
    stop: Instant?,
    now: Instant,
): TrKey? {
    if (startType != DeviceConfig.StartType.TIME) return null
    if (start == null || stop == null) return TrKey.CONFIG_VALIDATE_DATETIME
    RecordingScheduleLimit.forStart(now).errorFor(start)?.let { return it }
    return RecordingScheduleLimit.forStop(now, start).errorFor(stop)
}
