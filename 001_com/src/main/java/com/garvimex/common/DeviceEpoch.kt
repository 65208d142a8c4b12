package com.garvimex.common

import java.time.Instant

/**
 * Device clock epoch: 2000-01-01T00:00:00Z (UTC, no time zone offset).
 *
 * All timestamps on the wire (TIME_GET / time set, config frame fields alarm, cycle_start, rec_stop,
 * date_manufactured, battery_death, MFT record start_time) are uint32
 * little-endian seconds from this epoch: 0 = 2000-01-01 00:00:00 UTC.
 */
private const val DEVICE_EPOCH_UNIX_SECONDS: Long = 946_684_800L

/**
 * Device epoch seconds → [Instant].
 *
 * A negative value (a uint32 with the high bit, read as Int and widened to Long)
 * is taken as unsigned 32-bit: -1 gives 0xFFFF_FFFF seconds.
 */
fun deviceEpochSecondsToInstant(seconds: Long): Instant {
    val unsigned = if (seconds < 0) seconds and 0xFFFF_FFFFL else seconds
    return Instant.ofEpochSecond(DEVICE_EPOCH_UNIX_SECONDS + unsigned)
}

/**
 * [Instant] → device epoch seconds, within uint32 (0..0xFFFF_FFFF): moments before 2000-01-01
 * give 0. Fractions of a second are dropped.
 */
fun instantToDeviceEpochSeconds(instant: Instant): Long =
    (instant.epochSecond - DEVICE_EPOCH_UNIX_SECONDS).coerceIn(0L, 0xFFFF_FFFFL)
