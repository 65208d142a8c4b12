package com.garvimex.reports

import com.garvimex.device.data.DeviceData
import com.garvimex.logging.AppLogger
import com.garvimex.ui.report.ReportExportKind
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Запись отчёта в файл выбранного формата. Каждый метод возвращает записанный файл; ошибки
 * записи уходят вызывающему исключением.
 */
object ReportExporter {

    fun exportPdf(data: DeviceData, settings: ReportSettings, output: File): File =
        generatePdfReport(data, settings, output)

    /** Kind Xls всегда пишет .xlsx; format выбирает раскладку (современная или старой программы). */
    fun exportXls(
        data: DeviceData,
        settings: ReportSettings,
        output: File,
        format: ReportXlsFormat = ReportXlsFormat.Modern,
    ): File = generateXlsReport(data, settings, output, format)

    /**
     * Код Plotly читается из ресурсов только при включённом разделе графиков; если его нет,
     * графики встраиваются картинками.
     */
    fun exportHtml(data: DeviceData, settings: ReportSettings, output: File): File {
        val plotlyJs = if (settings.includeChart) {
            runCatching { runBlocking { readPlotlyJsBytes() } }
                .onFailure { AppLogger.warn("ReportExporter", "plotly.js is not available: ${it.message}") }
                .getOrNull()
        } else {
            null
        }
        return writeHtmlReport(data, settings, output, plotlyJs)
    }

    fun exportCsv(data: DeviceData, settings: ReportSettings, output: File): File =
        writeCsvReport(data, settings, output)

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
