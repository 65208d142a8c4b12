/*
 * Turns a list of audit entries into one export string, keeping the given order. CSV and TSV share
 * one delimited writer that adds a byte-order mark and quotes text fields. Plain text builds a
 * readable block per entry. JSON builds an array of objects and encodes it with the shared
 * pretty-printing instance.
 */
package com.garvimex.audit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Built once and shared by every JSON export.
 */
private val auditExportJson = Json { prettyPrint = true }

/** Сериализация записей аудита в выбранный формат экспорта. */
fun exportAuditEntries(entries: List<AuditEntry>, format: AuditExportFormat): String = when (format) {
    AuditExportFormat.Csv -> exportAuditDelimited(entries, ';', withBom = true)
    AuditExportFormat.Tsv -> exportAuditDelimited(entries, '\t', withBom = true)
    AuditExportFormat.Txt -> exportAuditPlainText(entries)
    AuditExportFormat.Json -> exportAuditJson(entries)
}

private fun exportAuditDelimited(
    entries: List<AuditEntry>,
    sep: Char,
    withBom: Boolean,
): String {
    val sb = StringBuilder()
    // U+FEFF at the start lets spreadsheet programs detect UTF-8, so the Cyrillic headers display
    // correctly.
    if (withBom) sb.append('\uFEFF')
    sb.append("ID").append(sep)
        .append("Время (UTC)").append(sep)
        .append("Действие").append(sep)
        .append("Описание").append(sep)
        .append("Оператор").append(sep)
        .append("Целостность").append('\n')
    // Id, timestamp and integrity flag are written unescaped; only the free-text columns pass
    // through escapeField.
    entries.forEach { e ->
        sb.append(e.id).append(sep)
            .append(auditIsoFmt.format(e.timestamp)).append(sep)
            .append(escapeField(sep, e.action.displayName)).append(sep)
            .append(escapeField(sep, e.detail)).append(sep)
            .append(escapeField(sep, e.operator)).append(sep)
            .append(if (e.integrityOk) "OK" else "НАРУШЕНА").append('\n')
    }
    return sb.toString()
}

private fun exportAuditPlainText(entries: List<AuditEntry>): String {
    val sb = StringBuilder()
    sb.append("Журнал событий EClerk\n")
    sb.append("Записей: ").append(entries.size).append('\n')
    sb.append("─".repeat(48)).append('\n')
    entries.forEach { e ->
        sb.append("#").append(e.id).append("  ").append(auditIsoFmt.format(e.timestamp)).append('\n')
        sb.append(e.action.displayName)
        // A blank detail also drops the dash, leaving the label alone on the line.
        if (e.detail.isNotBlank()) sb.append(" — ").append(e.detail)
        sb.append('\n')
        sb.append("Оператор: ").append(e.operator)
            .append(" · Целостность: ").append(if (e.integrityOk) "OK" else "НАРУШЕНА")
            .append("\n\n")
    }
    return sb.toString()
}

private fun exportAuditJson(entries: List<AuditEntry>): String {
    val arr = buildJsonArray {
        entries.forEach { e ->
            add(
                buildJsonObject {
                    put("id", e.id)
                    put("timestampUtc", auditIsoFmt.format(e.timestamp))
                    // Writes both the stable constant name and the localized label, so readers can
                    // match on the name.
                    put("action", e.action.name)
                    put("actionLabel", e.action.displayName)
                    put("detail", e.detail)
                    put("operator", e.operator)
                    put("integrityOk", e.integrityOk)
                    put("checksum", e.checksum)
                },
            )
        }
    }
    return auditExportJson.encodeToString(JsonArray.serializer(), arr)
}

/**
 * Quotes a field and doubles its inner quotes only when it holds the separator, a quote or a line
 * break. With ';', a;b becomes "a;b" and say "hi" becomes "say ""hi""", while plain text is
 * unchanged.
 */
private fun escapeField(sep: Char, s: String): String {
    val needs = s.contains(sep) || s.contains('"') || s.contains('\n') || s.contains('\r')
    if (!needs) return s
    return "\"${s.replace("\"", "\"\"")}\""
}
