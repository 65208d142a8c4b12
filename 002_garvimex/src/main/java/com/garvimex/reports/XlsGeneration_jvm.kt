/*
 * Sends an XLS report to the legacy or the modern JVM writer and returns the file that writer
 * gives back. Modern is the default.
 */
package com.garvimex.reports

import com.garvimex.device.data.DeviceData
import java.io.File

fun generateXlsReport(
    data: DeviceData,
    settings: ReportSettings,
    output: File,
    format: ReportXlsFormat = ReportXlsFormat.Modern,
): File = when (format) {
    ReportXlsFormat.Legacy -> writeLegacyXlsReportJvm(data, settings, output)
    ReportXlsFormat.Modern -> writeXlsReportJvm(data, settings, output)
}
