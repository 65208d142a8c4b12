package com.garvimex.audit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val auditExportJson = Json { prettyPrint = true }

fun exportAuditEntries(entries: List<AuditEntry>, format: AuditExportFormat): String = when (format) {
    AuditExportFormat.Csv -> exportAuditDelimited(entries, ';', withBom = true)
    AuditExportFormat.Tsv -> exportAuditDelimited(entries, '\t', withBom = true)
    AuditExportFormat.Txt -> exportAuditPlainText(entries)
    AuditExportFormat.Json -> exportAuditJson(entries)
}

private fun exportAuditDelimited(entries: List<AuditEntry>, sep: Char, withBom: Boolean): String =
    buildString {
        // A leading BOM lets spreadsheet programs read the Cyrillic text as UTF-8.
        if (withBom) append('\uFEFF')
        append("ID").append(sep)
        append("Время (UTC)").append(sep)
        append("Действие").append(sep)
        append("Описание").append(sep)
        append("Оператор").append(sep)
        append("Целостность\n")
        for (e in entries) {
            // id is numeric and the integrity column is a fixed literal, so neither needs quoting.
            append(e.id).append(sep)
            append(auditIsoFmt.format(e.timestamp)).append(sep)
            append(escapeCsvField(sep, e.action.displayName)).append(sep)
            append(escapeCsvField(sep, e.detail)).append(sep)
            append(escapeCsvField(sep, e.operator)).append(sep)
            append(if (e.integrityOk) "OK" else "НАРУШЕНА")
            append('\n')
        }
    }

private fun exportAuditPlainText(entries: List<AuditEntry>): String =
    buildString {
        append("Журнал событий EClerk\n")
        append("Записей: ").append(entries.size).append('\n')
        append("─".repeat(48)).append('\n')
        for (e in entries) {
            append('#').append(e.id).append("  ").append(auditIsoFmt.format(e.timestamp)).append('\n')
            append(e.action.displayName)
            // A blank detail omits the dash, leaving only the action label.
            if (e.detail.isNotBlank()) append(" — ").append(e.detail)
            append('\n')
            append("Оператор: ").append(e.operator)
            append(" · Целостность: ").append(if (e.integrityOk) "OK" else "НАРУШЕНА")
            append("\n\n")
        }
    }

private fun exportAuditJson(entries: List<AuditEntry>): String {
    val arr = buildJsonArray {
        for (e in entries) {
            add(
                buildJsonObject {
                    put("id", e.id)
                    put("timestampUtc", auditIsoFmt.format(e.timestamp))
                    // name is the enum constant, which stays stable for parsers; actionLabel holds
                    // the display text.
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
    // Only the JSON export carries checksum, so only it holds the chain values.
    return auditExportJson.encodeToString(JsonArray.serializer(), arr)
}

/**
 * Quotes a field only when it holds the separator, a quote or a line break, and doubles inner
 * quotes, e.g. a"b becomes "a""b".
 */
private fun escapeCsvField(sep: Char, s: String): String {
    val needs = s.contains(sep) || s.contains('"') || s.contains('\n') || s.contains('\r')
    return if (needs) "\"" + s.replace("\"", "\"\"") + "\"" else s
}
