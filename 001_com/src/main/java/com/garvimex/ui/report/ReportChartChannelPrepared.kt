/*
 * Groups one device channel with its raw index, its data rows and its hazard threshold.
 */
package com.garvimex.ui.report

import com.garvimex.device.DeviceChannel
import com.garvimex.reports.DataRow
import com.garvimex.reports.HazardThreshold

internal data class ReportChartChannelPrepared(
    val channel: DeviceChannel,
    val rawIndex: Int,
    val rows: List<DataRow>,
    val threshold: HazardThreshold
)
