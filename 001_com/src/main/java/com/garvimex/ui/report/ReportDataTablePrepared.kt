/*
 * Bundles numbered table rows with their channels, thresholds, device type and raw channel indexes
 * as one immutable value.
 */
package com.garvimex.ui.report

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.reports.HazardThreshold

internal data class ReportDataTablePrepared(
    val rows: List<ReportDataTableRow>,
    val channels: List<DeviceChannel>,
    val thresholds: List<HazardThreshold>,
    val deviceType: DeviceType,
    val rawChannelIndexes: List<Int>
)
