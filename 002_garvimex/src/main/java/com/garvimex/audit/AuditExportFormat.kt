/*
 * Lists the export formats with their file extension and Russian and English menu labels; label
 * returns the English one when asked.
 */
package com.garvimex.audit

/** Формат экспорта журнала событий. */
enum class AuditExportFormat(
    val extension: String,
    val labelRu: String,
    val labelEn: String,
) {
    Csv("csv", "CSV (Excel)", "CSV (Excel)"),
    Tsv("tsv", "TSV (табуляция)", "TSV (tab-separated)"),
    Txt("txt", "Текст (.txt)", "Text (.txt)"),
    Json("json", "JSON", "JSON"),
    ;

    fun label(isEnglish: Boolean) = if (isEnglish) labelEn else labelRu
}
