/*
 * Turns report form values into a ReportSettings object and runs one export kind from start to
 * end. runReportExport first asks the user for a save location with a suggested name, then calls
 * the matching ReportExporter method on the chosen target. It returns a ReportExportOutcome
 * holding a localized status message and the exporter's result. That result is null when the
 * dialog is cancelled or when a PDF or XLS export fails. Only the PDF and XLS branches catch
 * exceptions and turn them into an error outcome; HTML and CSV exceptions reach the caller.
 */
package com.garvimex.ui.report

import com.garvimex.I18n
import com.garvimex.ReportExportNaming
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.ReportFileNameProfile
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.pickSaveReportFile
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.reports.resolveReportExecutor

/**
 * Copies the parameters straight into ReportSettings under the model's names (objName to
 * objectName, orgName to organization, appLang to appLanguage). The only value that is transformed
 * is executor, which goes through resolveReportExecutor. The four section flags default to true,
 * but the two derived-value flags must always be passed explicitly.
 */
fun buildReportSettings(
    docName: String,
    objName: String,
    orgName: String,
    executor: String,
    appliedChannelFilters: List<ChannelFilter>,
    appliedTimeFilterEnabled: Boolean,
    appliedTimeFrom: String,
    appliedTimeTo: String,
    includeSummary: Boolean = true,
    includeChart: Boolean = true,
    includeTable: Boolean = true,
    includeViolations: Boolean = true,
    includeDerivedDewPoint: Boolean,
    includeDerivedAbsoluteHumidity: Boolean,
    selectedChannelIndexes: Set<Int>?,
    selectedSessionIndexes: Set<Int>?,
    device: Device?,
    appLang: AppLanguage,
): ReportSettings =
    ReportSettings(
        docName = docName,
        objectName = objName,
        organization = orgName,
        executor = resolveReportExecutor(executor),
        timeFilterEnabled = appliedTimeFilterEnabled,
        timeFrom = appliedTimeFrom,
        timeTo = appliedTimeTo,
        channelFilters = appliedChannelFilters,
        includeSummary = includeSummary,
        includeChart = includeChart,
        includeTable = includeTable,
        includeViolations = includeViolations,
        includeDerivedDewPoint = includeDerivedDewPoint,
        includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
        selectedChannelIndexes = selectedChannelIndexes,
        selectedSessionIndexes = selectedSessionIndexes,
        device = device,
        appLanguage = appLang,
    )

/**
 * The outcome pairs a message with the file returned by the exporter, or null. docName and device
 * only shape the suggested file name; the content comes from data and settings. xlsFormat is read
 * only by the Xls branch.
 */
fun runReportExport(
    kind: ReportExportKind,
    data: DeviceData,
    settings: ReportSettings,
    docName: String,
    device: Device?,
    appLang: AppLanguage,
    xlsFormat: ReportXlsFormat = ReportXlsFormat.Modern,
): ReportExportOutcome {
    // Resolved once before the when, so every branch's cancel path returns the same message text.
    val cancelled = I18n.string(appLang, TrKey.REPORT_SAVE_CANCELLED)
    // Fixed to Manual for all four kinds, so the suggested names never depend on any other profile
    // setting.
    val nameProfile = ReportFileNameProfile.Manual
    return when (kind) {
        ReportExportKind.Html -> {
            // A null pick means the dialog was dismissed. Here `?: return` leaves the whole
            // function, not just this branch, and yields the cancelled message with a null file
            // before the exporter writes anything.
            val out = pickSaveReportFile(
                defaultName = ReportExportNaming.defaultReportFileName(
                    kindTag = "html",
                    docName = docName,
                    device = device,
                    extension = "html",
                    profile = nameProfile,
                ),
                extension = "html",
                dialogTitle = I18n.string(appLang, TrKey.REPORT_PICK_SAVE_HTML),
            ) ?: return ReportExportOutcome(cancelled, null)
            // The outcome carries the exporter's return value, not `out` itself.
            val f = ReportExporter.exportHtml(data, settings, out)
            ReportExportOutcome(I18n.string(appLang, TrKey.REPORT_EXPORT_DONE_HTML), f)
        }
        ReportExportKind.Csv -> {
            val out = pickSaveReportFile(
                defaultName = ReportExportNaming.defaultReportFileName(
                    kindTag = "csv",
                    docName = docName,
                    device = device,
                    extension = "csv",
                    profile = nameProfile,
                ),
                extension = "csv",
                dialogTitle = I18n.string(appLang, TrKey.REPORT_PICK_SAVE_CSV),
            ) ?: return ReportExportOutcome(cancelled, null)
            val f = ReportExporter.exportCsv(data, settings, out)
            ReportExportOutcome(I18n.string(appLang, TrKey.REPORT_EXPORT_DONE_CSV), f)
        }
        ReportExportKind.Pdf -> {
            // The try wraps the picker call as well as the export, so an exception in either
            // becomes a formatted error outcome instead of propagating.
            try {
                val out = pickSaveReportFile(
                    defaultName = ReportExportNaming.defaultReportFileName(
                        kindTag = "pdf",
                        docName = docName,
                        device = device,
                        extension = "pdf",
                        profile = nameProfile,
                    ),
                    extension = "pdf",
                    dialogTitle = I18n.string(appLang, TrKey.REPORT_PICK_SAVE_PDF),
                ) ?: return ReportExportOutcome(cancelled, null)
                val f = ReportExporter.exportPdf(data, settings, out)
                ReportExportOutcome(I18n.string(appLang, TrKey.REPORT_EXPORT_DONE_PDF), f)
            } catch (e: Exception) {
                // A null exception message becomes an empty string, so the format argument is
                // always a non-null string.
                ReportExportOutcome(
                    I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_PDF_FMT, e.message.orEmpty()),
                    null
                )
            }
        }
        ReportExportKind.Xls -> {
            // The kind is named Xls, but the tag and extension passed for naming and the dialog
            // are "xlsx".
            try {
                val out = pickSaveReportFile(
                    defaultName = ReportExportNaming.defaultReportFileName(
                        kindTag = "xlsx",
                        docName = docName,
                        device = device,
                        extension = "xlsx",
                        profile = nameProfile,
                    ),
                    extension = "xlsx",
                    dialogTitle = I18n.string(appLang, TrKey.REPORT_PICK_SAVE_XLS),
                ) ?: return ReportExportOutcome(cancelled, null)
                // The only export call that takes a format argument; when the caller omits it,
                // ReportXlsFormat.Modern is used.
                val f = ReportExporter.exportXls(
                    data,
                    settings,
                    out,
                    xlsFormat,
                )
                ReportExportOutcome(I18n.string(appLang, TrKey.REPORT_EXPORT_DONE_XLS), f)
            } catch (e: Exception) {
                ReportExportOutcome(
                    I18n.string(appLang, TrKey.REPORT_EXPORT_ERR_XLS_FMT, e.message.orEmpty()),
                    null
                )
            }
        }
    }
}
