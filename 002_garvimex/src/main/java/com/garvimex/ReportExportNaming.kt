/*
 * Builds export file names from a configurable, ordered list of name parts, plus fixed-pattern
 * names for audit logs and chart images. resolveFileName turns each part into a text chunk through
 * chunkFor against a context, drops empty chunks, joins the rest with hyphens and appends the
 * lowercased extension. defaultReportFileName supplies a profile's parts and a context built from
 * a device, and previewFileName supplies a demo context. Every text piece passes through
 * sanitizeForFileName, and uniqueFileIn then picks a name that is free in the target directory.
 */
package com.garvimex

import com.garvimex.audit.AuditExportFormat
import com.garvimex.common.ReportFileNamePart
import com.garvimex.common.ReportFileNamePrefs
import com.garvimex.common.ReportFileNameProfile
import com.garvimex.device.Device
import java.io.File
import java.time.format.DateTimeFormatter

/**
 * Имена файлов экспорта по настраиваемому шаблону ([ReportFileNamePrefs]).
 */
object ReportExportNaming {
    private val dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val timeFmt = DateTimeFormatter.ofPattern("HHmmss")
    private val dateTimeStampFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss")

    /**
     * Replaces characters forbidden in Windows file names with underscores, collapses whitespace
     * runs to one space, keeps at most 100 characters and strips trailing dots and spaces; for
     * example, " a:b  c. " becomes "a_b c".
     */
    fun sanitizeForFileName(s: String): String {
        val cleaned = s.trim()
            .replace(Regex("""[<>:"/\\|?*]"""), "_")
            .replace(Regex("""\s+"""), " ")
            .take(100)
            .trimEnd('.', ' ')
        // The result is never blank; chunkFor treats this "export" fallback as an empty part.
        return cleaned.ifBlank { "export" }
    }

    fun resolveFileName(
        parts: List<ReportFileNamePart>,
        context: ReportFileNameContext,
        extension: String,
        kindTagFallback: String = "export",
    ): String {
        // ".PDF" and "pdf" both become "pdf".
        val ext = extension.removePrefix(".").lowercase()
        val chunks = ReportFileNamePrefs.partsOrDefault(parts)
            .mapNotNull { part -> chunkFor(part, context) }
        // Chunks ["123", "Report"] with extension "pdf" give "123-Report.pdf"; if no chunk
        // survives, the sanitized kindTagFallback is used, so the base is never empty.
        val base = if (chunks.isNotEmpty()) {
            chunks.joinToString("-")
        } else {
            sanitizeForFileName(kindTagFallback)
        }
        return "$base.$ext"
    }

    fun previewFileName(
        parts: List<ReportFileNamePart>,
        extension: String = "pdf",
        context: ReportFileNameContext = ReportFileNameContext.demo(),
    ): String = resolveFileName(parts, context, extension)

    /**
     * True when the effective parts include a date or time piece, so the names depend on ctx.now.
     */
    fun hasTemporalPart(parts: List<ReportFileNamePart>): Boolean =
        ReportFileNamePrefs.partsOrDefault(parts).any {
            it == ReportFileNamePart.Date || it == ReportFileNamePart.Time || it == ReportFileNamePart.DateTime
        }

    fun defaultReportFileName(
        kindTag: String,
        docName: String,
        device: Device?,
        extension: String,
        profile: ReportFileNameProfile = ReportFileNameProfile.Manual,
    ): String {
        val parts = ReportFileNamePrefs.parts(profile)
        return resolveFileName(
            parts = parts,
            context = ReportFileNameContext.from(device, docName),
            extension = extension,
            kindTagFallback = kindTag,
        )
    }

    /**
     * Returns the name unchanged if it is free; otherwise returns "stem (n)ext" with the first
     * free n from 2 to 9999, e.g. "a.pdf" becomes "a (2).pdf". Because of the dot > 0 check, a
     * name such as ".csv" is kept whole as the stem.
     */
    fun uniqueFileIn(dir: File, fileName: String): File {
        val preferred = File(dir, fileName)
        if (!preferred.exists()) return preferred
        val dot = fileName.lastIndexOf('.')
        val stem = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        for (n in 2..9999) {
            val candidate = File(dir, "$stem ($n)$ext")
            if (!candidate.exists()) return candidate
        }
        // When counters 2 through 9999 are all taken, the current epoch milliseconds become the
        // counter.
        return File(dir, "$stem (${System.currentTimeMillis()})$ext")
    }

    fun defaultAuditCsvName(): String = defaultAuditExportName(AuditExportFormat.Csv)

    fun defaultAuditExportName(format: AuditExportFormat): String {
        // Uses local time in the system default zone.
        val ts = java.time.LocalDateTime.now().format(dateTimeStampFmt)
        return "Журнал-событий-$ts.${format.extension}"
    }

    fun defaultChartPngName(chartLabel: String): String {
        // A label that sanitizes to nothing becomes "export".
        val tag = sanitizeForFileName(chartLabel).ifBlank { "график" }
        val ts = java.time.LocalDateTime.now().format(dateTimeStampFmt)
        return "$tag-$ts.png"
    }

    /**
     * Returns null for a missing context value and for one that sanitizes to blank or to "export",
     * so an empty field leaves no stray hyphen in the joined name; a real value of "export" is
     * dropped the same way.
     */
    private fun chunkFor(part: ReportFileNamePart, ctx: ReportFileNameContext): String? {
        val raw = when (part) {
            ReportFileNamePart.Serial -> ctx.serial?.toString()
            ReportFileNamePart.DeviceName -> ctx.deviceName
            ReportFileNamePart.DeviceType -> ctx.deviceType
            ReportFileNamePart.DocName -> ctx.docName
            ReportFileNamePart.Date -> ctx.now.format(dateFmt)
            ReportFileNamePart.Time -> ctx.now.format(timeFmt)
            ReportFileNamePart.DateTime -> ctx.now.format(dateTimeStampFmt)
        } ?: return null
        val cleaned = sanitizeForFileName(raw)
        return if (cleaned.isBlank() || cleaned == "export") null else cleaned
    }
}
