/*
 * Holds the inputs for a legacy XLS export: header texts, device details, channel columns and
 * session sources, plus helpers that derive column counts and the left-side metadata lines.
 */
package com.garvimex.reports

import com.garvimex.device.DeviceType
import java.time.Instant

internal data class LegacyXlsExportPlan(
    val sheetName: String,
    val deviceTypeLabel: String,
    val docName: String,
    val objectName: String,
    val organization: String,
    val executor: String,
    val deviceName: String?,
    val serialNumber: String?,
    val channelColumns: List<LegacyXlsChannelColumn>,
    val sessions: List<LegacyXlsSessionSource>,
    val maxPointCount: Int,
    val timeFilterFrom: Instant?,
    val timeFilterTo: Instant?,
    val deviceType: DeviceType,
) {
    /**
     * Channel count plus one, so three channel columns give 4.
     */
    val columnDiv: Int get() = channelColumns.size + 1
    val channelCount: Int get() = channelColumns.size
    val valueHeaders: List<String> get() = channelColumns.map { it.header }

    fun leftMetaLines(): List<String> = buildList {
        add(docName)
        add(objectName)
        add(organization)
        add(executor)
        // A null or blank name or serial number still adds an empty string, so the list always has
        // six lines.
        add(deviceName?.trim()?.takeIf { it.isNotEmpty() }?.let { "Имя устройства: $it" } ?: "")
        add(serialNumber?.trim()?.takeIf { it.isNotEmpty() }?.let { "Серийный номер: $it" } ?: "")
    }
}
