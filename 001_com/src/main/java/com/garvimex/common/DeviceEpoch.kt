package com.garvimex.common

import java.time.Instant

/**
 * Эпоха часов прибора: 2000-01-01T00:00:00Z (UTC, без поправки на часовой пояс).
 *
 * Все метки времени на проводе (TIME_GET / time set, поля alarm, cycle_start, rec_stop,
 * date_manufactured, battery_death кадра конфигурации, start_time записей MFT) — uint32
 * little-endian, число секунд от этой эпохи: 0 = 2000-01-01 00:00:00 UTC.
 */
private const val DEVICE_EPOCH_UNIX_SECONDS: Long = 946_684_800L

/**
 * Секунды эпохи прибора → [Instant].
 *
 * Отрицательное значение (uint32 со старшим битом, прочитанный как Int и расширенный до Long)
 * берётся как беззнаковое 32-битное: -1 даёт 0xFFFF_FFFF секунд.
 */
fun deviceEpochSecondsToInstant(seconds: Long): Instant {
    val unsigned = if (seconds < 0) seconds and 0xFFFF_FFFFL else seconds
    return Instant.ofEpochSecond(DEVICE_EPOCH_UNIX_SECONDS + unsigned)
}

/**
 * [Instant] → секунды эпохи прибора, в диапазоне uint32 (0..0xFFFF_FFFF): моменты до 2000-01-01
 * дают 0. Доли секунды отбрасываются.
 */
fun instantToDeviceEpochSeconds(instant: Instant): Long =
    (instant.epochSecond - DEVICE_EPOCH_UNIX_SECONDS).coerceIn(0L, 0xFFFF_FFFFL)
