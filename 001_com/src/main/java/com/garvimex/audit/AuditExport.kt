/*
 * Renders audit entries as CSV/TSV, plain text, JSON strings, or a landscape PDF file.
 * exportAuditEntries picks the string builder by format, and each builder walks the entries in
 * list order, one row or block per entry. Text fields in the delimited formats go through
 * escapeCsvField, and JSON is the only format that keeps the checksum and the raw enum name.
 * writeAuditPdf is a separate entry point that writes to a File and localises its headings through
 * I18n.
 */
package com.garvimex.audit

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.reports.loadPdfBaseFontWithCyrillic
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import java.awt.Color
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Shared by every JSON export, so the output is indented across many lines rather than kept
 * compact.
 */
private val auditExportJson = Json { prettyPrint = true }

/**
 * Both delimited formats get a byte order mark and differ only in separator: a semicolon for CSV,
 * a tab for TSV.
 */
fun exportAuditEntries(entries: List<AuditEntry>, format: AuditExportFormat): String = when (format) {
    AuditExportFormat.Csv -> exportAuditDelimited(entries, ';', withBom = true)
    AuditExportFormat.Tsv -> exportAuditDelimited(entries, '\t', withBom = true)
    AuditExportFormat.Txt -> exportAuditPlainText(entries)
    AuditExportFormat.Json -> exportAuditJson(entries)
}

private fun exportAuditDelimited(entries: List<AuditEntry>, sep: Char, withBom: Boolean): String =
    buildString {
        // A leading U+FEFF marks the text as UTF-8 for programs that look for it, such as
        // spreadsheet importers.
        if (withBom) append('\uFEFF')
        append("ID").append(sep)
        append("Время (UTC)").append(sep)
        append("Действие").append(sep)
        append("Описание").append(sep)
        append("Оператор").append(sep)
        // The header has six columns with no trailing separator, matching the six values written
        // per row below.
        append("Целостность\n")
        for (e in entries) {
            // Only action, detail and operator are escaped, while the ID and formatted time are
            // written as they are.
            append(e.id).append(sep)
            append(auditIsoFmt.format(e.timestamp)).append(sep)
            append(escapeCsvField(sep, e.action.displayName)).append(sep)
            append(escapeCsvField(sep, e.detail)).append(sep)
            append(escapeCsvField(sep, e.operator)).append(sep)
            // The status words are fixed literals here, while the PDF takes its broken-status
            // label from I18n.
            append(if (e.integrityOk) "OK" else "НАРУШЕНА")
            append('\n')
        }
    }

private fun exportAuditPlainText(entries: List<AuditEntry>): String =
    buildString {
        append("Журнал событий EClerk\n")
        append("Записей: ").append(entries.size).append('\n')
        // A rule of 48 box-drawing characters separates the heading from the entries.
        append("─".repeat(48)).append('\n')
        for (e in entries) {
            append('#').append(e.id).append("  ").append(auditIsoFmt.format(e.timestamp)).append('\n')
            append(e.action.displayName)
            // The dash and detail appear only when detail has non-whitespace text, so an entry
            // without detail shows just the action label.
            if (e.detail.isNotBlank()) append(" — ").append(e.detail)
            append('\n')
            append("Оператор: ").append(e.operator)
            append(" · Целостность: ").append(if (e.integrityOk) "OK" else "НАРУШЕНА")
            // The double newline leaves a blank line between entry blocks.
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
                    // action holds the enum constant name and actionLabel its display name, so
                    // consumers can match on the former.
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
 * Wraps the field in quotes only when it contains the separator, a quote, CR or LF, and doubles
 * any inner quotes. For example, with sep ';' the text a"b;c becomes "a""b;c", and plain abc is
 * returned unchanged.
 */
private fun escapeCsvField(sep: Char, s: String): String {
    val needs = s.contains(sep) || s.contains('"') || s.contains('\n') || s.contains('\r')
    return if (needs) "\"" + s.replace("\"", "\"\"") + "\"" else s
}

/**
 * Audit log PDF: title, organisation, export time and a table of the entries with the same columns
 * as the CSV. The Cyrillic font is found as for the PDF report.
 */
fun writeAuditPdf(entries: List<AuditEntry>, organization: String, title: String, output: File): File {
    val baseFont = loadPdfBaseFontWithCyrillic()
    val fontTitle = Font(baseFont, 15f, Font.BOLD, Color(17, 24, 39))
    val fontNormal = Font(baseFont, 9f, Font.NORMAL, Color(17, 24, 39))
    val fontHeader = Font(baseFont, 8f, Font.BOLD, Color.WHITE)
    val fontCell = Font(baseFont, 8f, Font.NORMAL, Color(17, 24, 39))
    val fontBroken = Font(baseFont, 8f, Font.BOLD, Color(220, 38, 38))
    // A4 rotated to landscape, with 24-point margins on the left, right, top and bottom.
    val document = Document(PageSize.A4.rotate(), 24f, 24f, 24f, 24f)
    FileOutputStream(output).use { out ->
        PdfWriter.getInstance(document, out)
        document.open()
        try {
            document.add(Paragraph(title, fontTitle).also { it.alignment = Element.ALIGN_CENTER; it.spacingAfter = 4f })
            if (organization.isNotBlank()) {
                document.add(Paragraph(organization, fontNormal).also { it.alignment = Element.ALIGN_CENTER })
            }
            document.add(
                Paragraph(
                    I18n.deviceString(TrKey.AUDIT_PDF_EXPORTED_FMT, auditIsoFmt.format(Instant.now()), entries.size),
                    fontNormal,
                ).also { it.alignment = Element.ALIGN_CENTER; it.spacingAfter = 10f },
            )
            // Six columns with relative widths summing to 13.2, so the description column gets
            // 4.6/13.2, about 35% of the width. headerRows = 1 makes the header repeat when the
            // table breaks across pages.
            val table = PdfPTable(6).apply {
                widthPercentage = 100f
                setWidths(floatArrayOf(0.6f, 3f, 2.4f, 4.6f, 1.4f, 1.2f))
                headerRows = 1
            }
            // The header labels come from I18n, and their order must match the six cells added for
            // each entry below.
            listOf(
                TrKey.AUDIT_COL_ID, TrKey.AUDIT_COL_TIME, TrKey.AUDIT_COL_ACTION,
                TrKey.AUDIT_COL_DESCRIPTION, TrKey.AUDIT_COL_OPERATOR, TrKey.AUDIT_COL_STATUS,
            ).map { I18n.deviceString(it) }.forEach { h ->
                table.addCell(
                    PdfPCell(Phrase(h, fontHeader)).apply {
                        backgroundColor = Color(31, 63, 111)
                        borderColor = Color(200, 212, 232)
                        setPadding(3f)
                    },
                )
            }
            // Rows alternate fill by index: even-indexed rows are white and odd ones take the
            // second colour.
            entries.forEachIndexed { i, e ->
                val bg = if (i % 2 == 0) Color.WHITE else Color(249, 250, 251)
                // Local helper that captures this row's bg, so every cell in the row shares the
                // same fill.
                fun cell(text: String, font: Font = fontCell) = PdfPCell(Phrase(text, font)).apply {
                    backgroundColor = bg
                    borderColor = Color(229, 231, 235)
                    setPadding(2.5f)
                }
                table.addCell(cell(e.id.toString()))
                table.addCell(cell(auditIsoFmt.format(e.timestamp)))
                table.addCell(cell(e.action.displayName))
                table.addCell(cell(e.detail))
                table.addCell(cell(e.operator))
                // A broken entry gets the translated label in the bold fontBroken, while an intact
                // one keeps the literal OK.
                table.addCell(if (e.integrityOk) cell("OK") else cell(I18n.deviceString(TrKey.AUDIT_INTEGRITY_BROKEN), fontBroken))
            }
            document.add(table)
        } finally {
            // Closing the document flushes the last page into the stream before it is closed.
            document.close()
        }
    }
    // Returns the same File it was given, so callers can chain on the written path.
    return output
}
