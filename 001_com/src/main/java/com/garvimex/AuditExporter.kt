package com.garvimex

import com.garvimex.audit.AuditEntry
import com.garvimex.audit.AuditExportFormat as AuditTextFormat
import com.garvimex.audit.exportAuditEntries
import com.garvimex.audit.writeAuditPdf
import java.io.File

/** The formats the audit screen's export menu offers. */
enum class AuditExportFormat { CSV, JSON, PDF }

/** Result of an audit log export: the written file's name or the error text. */
data class AuditExportResult(
    val ok: Boolean,
    val fileName: String? = null,
    val error: String? = null,
)

/**
 * Audit log export from the audit screen's menu. The file is chosen in a save dialog titled
 * [title]; without a choice it goes under the suggested name into the reports folder. Entries are
 * written in log order (ascending ID).
 */
object AuditExporter {

    fun exportCsv(entries: List<AuditEntry>, organization: String, title: String): AuditExportResult =
        exportText(entries, AuditTextFormat.Csv, title)

    fun exportJson(entries: List<AuditEntry>, organization: String, title: String): AuditExportResult =
        exportText(entries, AuditTextFormat.Json, title)

    /** A PDF table of the entries; [organization] is printed under the title. */
    fun exportPdf(entries: List<AuditEntry>, organization: String, title: String): AuditExportResult =
        runCatching {
            // The audit export name scheme, with the extension changed.
            val name = ReportExportNaming.defaultAuditExportName(AuditTextFormat.Csv)
                .substringBeforeLast('.') + ".pdf"
            val target = pickTarget(name, "pdf", title)
            writeAuditPdf(entries.sortedBy { it.id }, organization, title, target)
            AuditExportResult(ok = true, fileName = target.absolutePath)
        }.getOrElse { e -> AuditExportResult(ok = false, error = e.message) }

    internal fun exportText(entries: List<AuditEntry>, format: AuditTextFormat, title: String): AuditExportResult =
        runCatching {
            val text = exportAuditEntries(entries.sortedBy { it.id }, format)
            val target = pickTarget(ReportExportNaming.defaultAuditExportName(format), format.extension, title)
            target.writeText(text, Charsets.UTF_8)
            AuditExportResult(ok = true, fileName = target.absolutePath)
        }.getOrElse { e -> AuditExportResult(ok = false, error = e.message) }

    private fun pickTarget(suggestedName: String, extension: String, title: String): File =
        pickSaveReportFile(suggestedName, extension, title) ?: File(StoragePaths.reportsDir(), suggestedName)
}
