/*
 * Builds the plan for the legacy XLS export. It keeps the selected sessions that have channel data
 * and numbers their columns in order. It resolves the channel indices and headers from the
 * device's type byte and parses the optional time-filter bounds. The writers then read the plan.
 */
package com.garvimex.reports

import com.garvimex.common.parseDateTimeFlexible
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData

internal fun LegacyXlsSessionSource.legacySheetBaseColumn(plan: LegacyXlsExportPlan): Int =
    columnIndex * plan.columnDiv + 1

internal fun buildLegacyXlsExportPlan(
    data: DeviceData,
    settings: ReportSettings,
): LegacyXlsExportPlan {
    // The mask keeps the value in 0..255, so a negative byte never matches types 1–4.
    val legacyTypeByte = data.deviceType.typeByte.toInt() and 0xFF
    val channelColumns = legacyExportChannelColumns(legacyTypeByte, data.deviceType)
    val selected = settings.selectedSessionIndexes
    val sessions = data.sessions.mapIndexedNotNull { idx, session ->
        if (selected != null && selected.isNotEmpty() && idx !in selected) return@mapIndexedNotNull null
        val channels = data.data[session] ?: return@mapIndexedNotNull null
        LegacyXlsSessionSource(
            columnIndex = 0,
            sessionNo = data.catalogSessionNumber(session),
            session = session,
            channels = channels,
        )
    }.mapIndexed { columnIndex, src -> src.copy(columnIndex = columnIndex) }

    // Each bound depends only on its own text, so a filter with one side is possible. If the
    // filter is off, both bounds stay null.
    val timeFilterFrom = if (settings.timeFilterEnabled && settings.timeFrom.isNotBlank()) {
        parseDateTimeFlexible(settings.timeFrom)
    } else {
        null
    }
    val timeFilterTo = if (settings.timeFilterEnabled && settings.timeTo.isNotBlank()) {
        parseDateTimeFlexible(settings.timeTo)
    } else {
        null
    }

    // maxPointCount is 0 when no session is left.
    return LegacyXlsExportPlan(
        sheetName = "Страница 1",
        deviceTypeLabel = settings.device?.typeTitle ?: data.deviceType.title,
        docName = settings.docName,
        objectName = settings.objectName,
        organization = settings.organization,
        executor = settings.executor,
        deviceName = settings.device?.name,
        serialNumber = settings.device?.let { "${it.serialNumber}" },
        channelColumns = channelColumns,
        sessions = sessions,
        maxPointCount = sessions.maxOfOrNull { it.session.measuresCount.toInt() } ?: 0,
        timeFilterFrom = timeFilterFrom,
        timeFilterTo = timeFilterTo,
        deviceType = data.deviceType,
    )
}

/** Пары «индекс канала — заголовок столбца» для устаревшего экспорта. */
internal fun legacyExportChannelColumns(
    legacyTypeByte: Int,
    deviceType: DeviceType,
): List<LegacyXlsChannelColumn> {
    val rawIndices = legacyExportChannelIndices(legacyTypeByte, deviceType)
    val headers = legacyExcelChannelHeaders(legacyTypeByte, deviceType, rawIndices)
    // zip stops at the shorter list. For types 1–4, both lists come from matching fixed tables.
    return rawIndices.zip(headers) { idx, title -> LegacyXlsChannelColumn(idx, title) }
}

internal fun legacyExportChannelIndices(
    legacyTypeByte: Int,
    deviceType: DeviceType,
): List<Int> =
    when (legacyTypeByte) {
        // Types 1–4 use fixed channel lists. Any other type takes the raw indices from
        // uiChannelEntries, in that order.
        1 -> listOf(0)
        2 -> listOf(0, 1)
        3 -> listOf(0, 1)
        4 -> listOf(0, 1)
        else -> deviceType.uiChannelEntries().map { (raw, _) -> raw }
    }

internal fun legacyChannelCount(legacyTypeByte: Int, deviceType: DeviceType): Int =
    legacyExportChannelIndices(legacyTypeByte, deviceType).size

internal fun legacyExcelChannelHeaders(
    legacyTypeByte: Int,
    deviceType: DeviceType,
    rawIndices: List<Int>,
): List<String> =
    when (legacyTypeByte) {
        1 -> listOf("T, °C")
        2 -> listOf("T, °C", "RH, %")
        3 -> listOf("T1, °C", "T2, °C")
        4 -> listOf("T раб., °C", "T хол, °C")
        else -> rawIndices.map { idx -> legacyChannelHeaderLabel(deviceType.channels[idx]) }
    }

private fun legacyChannelHeaderLabel(channel: DeviceChannel): String {
    val unit = when (channel.chType) {
        DeviceChannel.Type.TEMPERATURE -> "°C"
        DeviceChannel.Type.WETNESS -> "%"
        DeviceChannel.Type.PRESSURE -> "hPa"
        DeviceChannel.Type.PRESSURE_KGF -> "кгс/см²"
        DeviceChannel.Type.NONE -> ""
    }
    // A channel of type NONE gives only its name, with no trailing comma.
    return if (unit.isEmpty()) channel.chName else "${channel.chName}, $unit"
}
