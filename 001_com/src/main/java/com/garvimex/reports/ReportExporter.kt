package com.garvimex.reports

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.data.DeviceData
import com.garvimex.logging.AppLogger
import com.garvimex.ui.report.ReportExportKind
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Writes a report to a file of the chosen format. Each method returns the written file and logs
 * it to the audit log (REPORT_EXPORT, the file name); write errors reach the caller as exceptions.
 */
object ReportExporter {

    fun exportPdf(data: DeviceData, settings: ReportSettings, output: File): File =
        audited(generatePdfReport(data, settings, output))

    /** Kind Xls always writes .xlsx; format picks the layout (modern or the old program's). */
    fun exportXls(
        data: DeviceData,
        settings: ReportSettings,
        output: File,
        format: ReportXlsFormat = ReportXlsFormat.Modern,
    ): File = audited(generateXlsReport(data, settings, output, format))

    /**
     * The chart library's code is read from the resources only when the chart section is on;
     * without it the charts are embedded as images.
     */
    fun exportHtml(data: DeviceData, settings: ReportSettings, output: File): File {
        val plotlyJs = if (settings.includeChart) {
            runCatching { runBlocking { readPlotlyJsBytes() } }
                .onFailure { AppLogger.warn("ReportExporter", "plotly.js is not available: ${it.message}") }
                .getOrNull()
        } else {
            null
        }
        return audited(writeHtmlReport(data, settings, output, plotlyJs))
    }

    fun exportCsv(data: DeviceData, settings: ReportSettings, output: File): File =
        audited(writeCsvReport(data, settings, output))

    private fun audited(file: File): File = file.also { AuditLogger.log(AuditAction.REPORT_EXPORT, it.name) }

    fun export(
        kind: ReportExportKind,
        data: DeviceData,
        settings: ReportSettings,
        output: File,
        xlsFormat: ReportXlsFormat = ReportXlsFormat.Modern,
    ): File = when (kind) {
        ReportExportKind.Pdf -> exportPdf(data, settings, output)
        ReportExportKind.Html -> exportHtml(data, settings, output)
        ReportExportKind.Csv -> exportCsv(data, settings, output)
        ReportExportKind.Xls -> exportXls(data, settings, output, xlsFormat)
    }
}
