/*
 * Gives the earliest allowed start or stop instant, together with the error key to report when a
 * chosen time is earlier. Checks compare whole epoch seconds and treat a null time as valid.
 */
package com.garvimex.device

import com.garvimex.TrKey
import java.time.Instant

data class RecordingScheduleLimit(val earliest: Instant, val error: TrKey) {
    fun errorFor(value: Instant?): TrKey? =
        if (value == null || value.epochSecond >= earliest.epochSecond) null else error

    companion object {
        fun forStart(now: Instant): RecordingScheduleLimit =
            RecordingScheduleLimit(now, TrKey.CONFIG_VALIDATE_START_PAST)

        fun forStop(
            now: Instant,
            start: Instant?,
            startDay: Instant? = null,
        ): RecordingScheduleLimit {
            val afterStart = when {
                start != null -> Instant.ofEpochSecond(start.epochSecond + 1)
                else -> startDay
            }
            // A stop must come at least one second after the start. For example, start 100 and now
            // 50 give limit 101 with the stop-after-start key, while now 200 keeps the past-time
            // limit at 200.
            if (afterStart != null && afterStart.epochSecond > now.epochSecond) {
                return RecordingScheduleLimit(afterStart, TrKey.CONFIG_VALIDATE_STOP_AFTER_START)
            }
            return RecordingScheduleLimit(now, TrKey.CONFIG_VALIDATE_STOP_PAST)
        }
    }
}
