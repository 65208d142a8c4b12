package com.garvimex

import com.garvimex.audit.AuditEntry
import com.garvimex.audit.AuditExportFormat
import com.garvimex.audit.exportAuditEntries
import com.garvimex.audit.writeAuditPdf
import java.io.File

/** Итог выгрузки журнала: имя записанного файла или текст ошибки. */
data class AuditExportResult(
    val ok: Boolean,
    val fileName: String? = null,
    val error: String? = null,
)

/**
 * Выгрузка журнала событий из меню экрана аудита. Файл выбирается в диалоге сохранения (его
 * заголовок — title); если файл не выбран, выгрузка пишется под предложенным именем в папку
 * отчётов, как и в exportAudit. Записи пишутся в порядке журнала (по возрастанию ID).
 */
object AuditExporter {

    fun exportCsv(entries: List<AuditEntry>, organization: String, title: String): AuditExportResult =
        exportText(entries, AuditExportFormat.Csv, title)

    fun exportJson(entries: List<AuditEntry>, organization: String, title: String): AuditExportResult =
        exportText(entries, AuditExportFormat.Json, title)

    /** PDF с таблицей записей; organization печатается под заголовком. */
    fun exportPdf(entries: List<AuditEntry>, organization: String, title: String): AuditExportResult =
        runCatching {
            // Имя строится по схеме выгрузок журнала, меняется только расширение.
            val name = ReportExportNaming.defaultAuditExportName(AuditExportFormat.Csv)
                .substringBeforeLast('.') + ".pdf"
            val target = pickTarget(name, "pdf", title)
            writeAuditPdf(entries.sortedBy { it.id }, organization, title, target)
            AuditExportResult(ok = true, fileName = target.absolutePath)
        }.getOrElse { e -> AuditExportResult(ok = false, error = e.message) }

    internal fun exportText(entries: List<AuditEntry>, format: AuditExportFormat, title: String): AuditExportResult =
        runCatching {
            val text = exportAuditEntries(entries.sortedBy { it.id }, format)
            val target = pickTarget(ReportExportNaming.defaultAuditExportName(format), format.extension, title)
            target.writeText(text, Charsets.UTF_8)
            AuditExportResult(ok = true, fileName = target.absolutePath)
        }.getOrElse { e -> AuditExportResult(ok = false, error = e.message) }

    private fun pickTarget(suggestedName: String, extension: String, title: String): File =
        pickSaveReportFile(suggestedName, extension, title) ?: File(StoragePaths.reportsDir(), suggestedName)
}
