package com.garvimex.reports

import com.garvimex.device.DeviceType
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.isChannelNA
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Time in old-format cells: always dd.MM.yyyy HH:mm:ss in the system time zone. */
internal fun legacyFixedDateFormatter(): DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault())

internal fun formatLegacyExcelDate(time: Instant, fmt: DateTimeFormatter): String = fmt.format(time)

/** Times of the session's first count measures, one row per measure. */
internal fun legacySessionTimeStrings(session: SessionInfo, count: Int, fmt: DateTimeFormatter): List<String> =
    List(count.coerceAtLeast(0)) { i -> fmt.format(session.dateTimeForMeasureIndex(i.toLong())) }

/**
 * Channel value in the old format: the raw value (°C, %, hPa, kgf/cm², as in the column
 * headers), not converted to display units. null means no value, no cell is created.
 */
internal fun formatLegacyXlsChannelValue(value: Double, deviceType: DeviceType, rawIndex: Int): String? =
    if (isChannelNA(value, deviceType, rawIndex)) null else formatByDisplayPrecision(value)
