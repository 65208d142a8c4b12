/*
 * Builds the plan for a legacy XLS export. It keeps the selected sessions that have data, numbers
 * them into consecutive sheet column blocks, and picks channel columns: a fixed set for type bytes
 * 1–4, otherwise the channels from uiChannelEntries. It also parses the optional time window. A
 * session block starts at sheet column columnIndex·columnDiv + 1, and the row count is the largest
 * measuresCount among kept sessions.
 */
package com.garvimex.reports

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData

/** Первая колонка блока сессии на листе. */
internal fun LegacyXlsSessionSource.legacySheetBaseColumn(plan: LegacyXlsExportPlan): Int =
    columnIndex * plan.columnDiv + 1

fun buildLegacyXlsExportPlan(data: DeviceData, settings: ReportSettings): LegacyXlsExportPlan {
    // The type byte is read as unsigned, in the range 0–255.
    val t = data.deviceType.typeByte.toInt() and 0xFF
    val channelColumns = legacyExportChannelColumns(t, data.deviceType)
    val indexedSessions = data.sessions
        .mapIndexedNotNull { index, s ->
            val selected = settings.selectedSessionIndexes
            // A null or empty selection keeps every session. Indexes refer to positions in
            // data.sessions before any filtering.
            if (!selected.isNullOrEmpty() && index !in selected) {
                return@mapIndexedNotNull null
            }
            // Sessions with no entry in data.data are dropped.
            val pairs = data.data[s] ?: return@mapIndexedNotNull null
            LegacyXlsSessionSource(
                columnIndex = 0,
                sessionNumber = data.catalogSessionNumber(s),
                session = s,
                pairs = pairs,
            )
        }
        .mapIndexed { columnIndex, source -> source.copy(columnIndex = columnIndex) }

    // A bound is parsed only when filtering is enabled and the text is not blank; otherwise it
    // stays null.
    val timeFrom = if (settings.timeFilterEnabled && settings.timeFrom.isNotBlank()) {
        parseReportIntervalWire(settings.timeFrom)
    } else {
        null
    }
    val timeTo = if (settings.timeFilterEnabled && settings.timeTo.isNotBlank()) {
        parseReportIntervalWire(settings.timeTo)
    } else {
        null
    }

    return LegacyXlsExportPlan(
        sheetTitle = "Страница 1",
        reportName = settings.device?.typeTitle ?: data.deviceType.title,
        docName = settings.docName,
        docObject = settings.objectName,
        docOrg = settings.organization,
        docPerformer = settings.executor,
        protName = settings.device?.name,
        protSerial = settings.device?.serialNumber?.toString(),
        channelColumns = channelColumns,
        indexedSessions = indexedSessions,
        rowCount = indexedSessions.maxOfOrNull { it.session.measuresCount.toInt() } ?: 0,
        timeFrom = timeFrom,
        timeTo = timeTo,
        deviceType = data.deviceType,
    )
}

/** Набор каналов экспорта: фиксированный для типов 1–4, иначе все каналы UI. */
internal fun legacyExportChannelColumns(
    typeByte: Int,
    deviceType: DeviceType,
): List<LegacyXlsChannelColumn> {
    val indices = legacyExportChannelIndices(typeByte, deviceType)
    val headers = legacyExcelChannelHeaders(typeByte, deviceType, indices)
    // Headers are matched to indices by position, so both lists must have the same length.
    return indices.mapIndexed { i, calIndex ->
        LegacyXlsChannelColumn(calibrationIndex = calIndex, header = headers[i])
    }
}

/**
 * Types 1–4 use fixed calibration indexes. Other types take the calibration index from each UI
 * channel entry.
 */
internal fun legacyExportChannelIndices(typeByte: Int, deviceType: DeviceType): List<Int> =
    when (typeByte) {
        0x01 -> listOf(0)
        0x02 -> listOf(0, 1)
        0x03 -> listOf(0, 1)
        0x04 -> listOf(0, 1)
        else -> deviceType.uiChannelEntries().map { (calIndex, _) -> calIndex }
    }

/**
 * This always matches the number of columns built by legacyExportChannelColumns.
 */
internal fun legacyChannelCount(typeByte: Int, deviceType: DeviceType): Int =
    legacyExportChannelIndices(typeByte, deviceType).size

/** Заголовки колонок каналов. */
internal fun legacyExcelChannelHeaders(
    typeByte: Int,
    deviceType: DeviceType,
    indices: List<Int>,
): List<String> =
    when (typeByte) {
        0x01 -> listOf("T, °C")
        0x02 -> listOf("T, °C", "RH, %")
        0x03 -> listOf("T1, °C", "T2, °C")
        0x04 -> listOf("T раб., °C", "T хол, °C")
        else -> indices.map { idx ->
            legacyChannelHeaderLabel(deviceType.channels[idx])
        }
    }

private fun legacyChannelHeaderLabel(channel: DeviceChannel): String {
    val unit = when (channel.chType) {
        DeviceChannel.Type.TEMPERATURE -> "°C"
        DeviceChannel.Type.WETNESS -> "%"
        DeviceChannel.Type.PRESSURE -> "hPa"
        DeviceChannel.Type.PRESSURE_KGF -> "кгс/см²"
        DeviceChannel.Type.NONE -> ""
    }
    // A channel of type NONE is labelled with its bare name, with no unit suffix.
    return if (unit.isEmpty()) channel.chName else "${channel.chName}, $unit"
}
