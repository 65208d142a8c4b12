package com.garvimex.reports

import com.garvimex.device.DeviceType
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.isChannelNA
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Время в ячейках старого формата: всегда dd.MM.yyyy HH:mm:ss в часовом поясе системы. */
internal fun legacyFixedDateFormatter(): DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault())

internal fun formatLegacyExcelDate(time: Instant, fmt: DateTimeFormatter): String = fmt.format(time)

/** Время первых count измерений сеанса, по одной строке на измерение. */
internal fun legacySessionTimeStrings(session: SessionInfo, count: Int, fmt: DateTimeFormatter): List<String> =
    List(count.coerceAtLeast(0)) { i -> fmt.format(session.dateTimeForMeasureIndex(i.toLong())) }

/**
 * Значение канала в старом формате: сырое значение (°C, %, гПа, кгс/см² — как в заголовках
 * столбцов), без перевода в единицы отображения. null — значения нет, ячейка не создаётся.
 */
internal fun formatLegacyXlsChannelValue(value: Double, deviceType: DeviceType, rawIndex: Int): String? =
    if (isChannelNA(value, deviceType, rawIndex)) null else formatByDisplayPrecision(value)
