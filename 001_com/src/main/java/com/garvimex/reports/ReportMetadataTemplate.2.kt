/*
 * Saves report header fields and optional generation options to a templates directory as
 * pretty-printed JSON files, and reads them back. save writes "<name>.json", listTemplates returns
 * the directory's .json files sorted by stem, and load reads one file through parse. parse tries
 * the strict serializer first and, if that fails, uses parseLegacy, which pulls the eight header
 * fields out with regexes and leaves every option null. Read or parse failures give null instead
 * of throwing.
 */
package com.garvimex.reports

import com.garvimex.StoragePaths
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ReportMetadataTemplate(
    val label: String = "",
    val docName: String = "",
    val objectName: String = "",
    val organization: String = "",
    val executor: String = "",
    val timeFilterEnabled: Boolean = false,
    val timeFrom: String = "",
    val timeTo: String = "",
    // Опции генерации отчёта (могут отсутствовать в старых шаблонах)
    val intervalPreset: String? = null,
    val includeSummary: Boolean? = null,
    val includeChart: Boolean? = null,
    val includeTable: Boolean? = null,
    val includeViolations: Boolean? = null,
    val includeDewPoint: Boolean? = null,
    val includeAbsoluteHumidity: Boolean? = null,
    val channels: List<ReportTemplateChannel>? = null,  // список каналов
) {
    /**
     * Depends only on includeSummary, so templates from parseLegacy or fromFields always report
     * false.
     */
    val hasReportSetup get() = includeSummary != null
    /**
     * Takes the first non-blank of label, organization and docName; e.g. label "  " and
     * organization "Lab 3" give "Lab 3".
     */
    fun displayName(fileStem: String): String =
        label.ifBlank { organization.ifBlank { docName.ifBlank { fileStem } } }

    fun toJson(): String = json.encodeToString(serializer(), this)

    companion object {
        // explicitNulls = false leaves absent options out of the written file, and
        // ignoreUnknownKeys lets files with extra keys still decode.
        private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

        private fun getTemplateDir(): File {
            return StoragePaths.reportMetadataTemplatesDir()
        }

        fun save(template: ReportMetadataTemplate, fileName: String): File {
            // fileName is used unchanged, and an existing file of that name is overwritten.
            val f = File(getTemplateDir(), "$fileName.json")
            f.writeText(template.toJson())
            return f
        }

        // listFiles returns null when the directory cannot be listed, which becomes an empty list.
        fun listTemplates(): List<Pair<String, File>> =
            (getTemplateDir().listFiles { it.extension == "json" } ?: emptyArray())
                .map { it.nameWithoutExtension to it }
                .sortedBy { it.first }

        fun load(file: File): ReportMetadataTemplate? = runCatching {
            parse(file.readText())
        }.getOrNull()

        /** Parses JSON text to ReportMetadataTemplate, falling back to the legacy format */
        fun parse(text: String): ReportMetadataTemplate? =
            runCatching { json.decodeFromString(serializer(), text) }.getOrNull()
                ?: parseLegacy(text)

        private fun parseLegacy(text: String): ReportMetadataTemplate? = runCatching {
            // This return leaves parseLegacy itself, so text not starting with "{" gives null.
            if (!text.trimStart().startsWith("{")) return null
            ReportMetadataTemplate(
                label = jsonVal(text, "label") ?: "",
                docName = jsonVal(text, "docName") ?: "",
                objectName = jsonVal(text, "objectName") ?: "",
                organization = jsonVal(text, "organization") ?: "",
                executor = jsonVal(text, "executor") ?: "",
                timeFilterEnabled = jsonBool(text, "timeFilterEnabled"),
                timeFrom = jsonVal(text, "timeFrom") ?: "",
                timeTo = jsonVal(text, "timeTo") ?: ""
            )
        }.getOrNull()

        // Takes the first quoted value for the key anywhere in the text and unescapes only \" and
        // \\, so "a\"b" becomes a"b.
        private fun jsonVal(text: String, key: String): String? =
            Regex(""""$key"\s*:\s*"((?:\\.|[^"\\])*)"""").find(text)
                ?.groupValues?.get(1)?.replace("\\\"", "\"")?.replace("\\\\", "\\")

        // A missing key or a non-literal value gives false.
        private fun jsonBool(text: String, key: String): Boolean =
            Regex(""""$key"\s*:\s*(true|false)""").find(text)?.groupValues?.get(1) == "true"

        // Leaves every option null, so the result has hasReportSetup false.
        fun fromFields(
            docName: String, objectName: String,
            organization: String, executor: String,
            label: String = "",
            timeFilterEnabled: Boolean = false,
            timeFrom: String = "",
            timeTo: String = ""
        ) = ReportMetadataTemplate(label, docName, objectName, organization, executor,
            timeFilterEnabled, timeFrom, timeTo)
    }
}
