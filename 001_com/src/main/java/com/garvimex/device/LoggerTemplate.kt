/*
 * Holds a logger settings template that is captured from a DeviceConfig by fromConfig, written
 * back by applyTo, and stored as a flat JSON text. toJson and save write that text, and load reads
 * it with regex lookups instead of a JSON parser. Template files are the .json files in
 * StoragePaths.templatesDir, listed by listTemplates. Enum fields are stored as their names and
 * times as epoch seconds. A null field means applyTo leaves the matching config value unchanged.
 */
package com.garvimex.device

import com.garvimex.StoragePaths
import com.garvimex.logging.AppLogger
import java.io.File
import java.time.Instant

/**
 * Шаблон настроек логгера, сохраняемый в JSON.
 */
data class LoggerTemplate(
    val name:                String      = "",
    val period:              Int         = 60,
    val recordType:          String      = "REWRITE_CYCLIC",
    val startType:           String      = "BUTTON",
    val isBlinking:          Boolean     = true,
    val isScheduled:         Boolean     = false,
    val timeAlarmEpoch:      Long?       = null,
    val timeRecStopEpoch:    Long?       = null,
    val startDelayMinutes:   Int?        = null,
    val hazardLvlLo:         Int?        = null,
    val hazardLvlHi:         Int?        = null,
    val hazardTimeLo:        Int?        = null,
    val hazardTimeHi:        Int?        = null,
    val hazardLvlLo2:        Int?        = null,
    val hazardLvlHi2:        Int?        = null
) {
    /**
     * Sets startType before isScheduled and the time block, because both check cfg.startType after
     * this update. A recordType or startType name that matches no enum constant keeps the config's
     * current value, and a blank name keeps cfg.name.
     */
    fun applyTo(cfg: DeviceConfig) {
        if (name.isNotBlank()) cfg.name = name
        cfg.period      = period
        cfg.recordType  = runCatching { DeviceConfig.RecordType.valueOf(recordType) }
            .getOrDefault(cfg.recordType)
        cfg.startType   = runCatching { DeviceConfig.StartType.valueOf(startType) }
            .getOrDefault(cfg.startType)
        cfg.isBlinking  = isBlinking
        // Scheduling only survives with a TIME start. For example, isScheduled = true with
        // startType "BUTTON" gives false.
        cfg.isScheduled = isScheduled && cfg.startType == DeviceConfig.StartType.TIME

        if (cfg.startType == DeviceConfig.StartType.TIME) {
            // The alarm time also sets timeCycleStart to the same instant. Epochs of zero or below
            // are ignored here and for timeRecStop.
            timeAlarmEpoch?.takeIf { it > 0 }?.let {
                val time = Instant.ofEpochSecond(it)
                cfg.timeAlarm      = time
                cfg.timeCycleStart = time
            }
            timeRecStopEpoch?.takeIf { it > 0 }?.let { cfg.timeRecStop = Instant.ofEpochSecond(it) }
        }

        startDelayMinutes?.let { cfg.startDelayMinutes = it }

        // Hazard thresholds are only written when the config has hazard support, and each null
        // threshold keeps its current value.
        if (cfg.hasHazard) {
            hazardLvlLo?.let  { cfg.hazardLvlLo  = it }
            hazardLvlHi?.let  { cfg.hazardLvlHi  = it }
            hazardTimeLo?.let { cfg.hazardTimeLo = it }
            hazardTimeHi?.let { cfg.hazardTimeHi = it }
            hazardLvlLo2?.let { cfg.hazardLvlLo2 = it }
            hazardLvlHi2?.let { cfg.hazardLvlHi2 = it }
        }
    }

    /**
     * One key per line with no nested values. load reads the name as a quoted string and each other
     * value up to the next comma, newline or brace, so this layout must be kept.
     */
    fun toJson(): String = buildString {
        appendLine("{")
        appendLine("  \"name\": ${jsonStr(name)},")
        appendLine("  \"period\": $period,")
        appendLine("  \"recordType\": ${jsonStr(recordType)},")
        appendLine("  \"startType\": ${jsonStr(startType)},")
        appendLine("  \"isBlinking\": $isBlinking,")
        appendLine("  \"isScheduled\": $isScheduled,")
        // Absent values are written as the literal null, which jsonLong and jsonInt read back as
        // null.
        appendLine("  \"timeAlarmEpoch\": ${timeAlarmEpoch ?: "null"},")
        appendLine("  \"timeRecStopEpoch\": ${timeRecStopEpoch ?: "null"},")
        appendLine("  \"startDelayMinutes\": ${startDelayMinutes ?: "null"},")
        appendLine("  \"hazardLvlLo\": ${hazardLvlLo ?: "null"},")
        appendLine("  \"hazardLvlHi\": ${hazardLvlHi ?: "null"},")
        appendLine("  \"hazardTimeLo\": ${hazardTimeLo ?: "null"},")
        appendLine("  \"hazardTimeHi\": ${hazardTimeHi ?: "null"},")
        appendLine("  \"hazardLvlLo2\": ${hazardLvlLo2 ?: "null"},")
        // This is the last key, so it has no trailing comma before the closing brace.
        appendLine("  \"hazardLvlHi2\": ${hazardLvlHi2 ?: "null"}")
        append("}")
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
     * For example, a"b becomes "a\"b".
     */
    private fun jsonStr(s: String) =
        "\"${s.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    companion object {
        private fun getTemplateDir(): File {
            return StoragePaths.templatesDir()
        }

        /**
         * Replaces any existing file with the same name in the templates folder.
         */
        fun save(template: LoggerTemplate, fileName: String = "default"): File {
            val f = File(getTemplateDir(), "$fileName.json")
            f.writeText(template.toJson())
            return f
        }

        /**
         * listFiles returns null when the folder cannot be listed, and that gives an empty list.
         */
        fun listTemplates(): List<Pair<String, File>> =
            getTemplateDir().listFiles { f -> f.extension == "json" }
                ?.map { it.nameWithoutExtension to it }
                ?.sortedBy { it.first }
                ?: emptyList()

        /**
         * Any read or parse exception is logged and turned into a null result.
         */
        fun load(file: File): LoggerTemplate? = runCatching {
            val txt = file.readText()
            val hazardLvlLoLegacy = jsonInt(txt, "hazardLvlLo")
            val hazardLvlHiLegacy = jsonInt(txt, "hazardLvlHi")
            val hazardTimeLoLegacy = jsonInt(txt, "hazardTimeLo")
            val hazardTimeHiLegacy = jsonInt(txt, "hazardTimeHi")
            // The presence of the hazardLvlLo2 key, found by a plain substring search, marks the
            // two-level format.
            val hasTwoHazardFields = txt.contains("\"hazardLvlLo2\"")
            // Старый формат без hazardLvlLo2: пустые или нулевые пороги считаются отсутствующими
            val looksLikeLegacyWithoutHazard = !hasTwoHazardFields &&
                listOf(hazardLvlLoLegacy, hazardLvlHiLegacy, hazardTimeLoLegacy, hazardTimeHiLegacy)
                    .all { it == null || it == 0 }
            LoggerTemplate(
                name                = jsonStrVal(txt, "name") ?: jsonVal(txt, "name")?.trim('"') ?: "",
                period              = jsonVal(txt, "period")?.toIntOrNull() ?: 60,
                recordType          = jsonVal(txt, "recordType")?.trim('"') ?: "REWRITE_CYCLIC",
                startType           = jsonVal(txt, "startType")?.trim('"') ?: "BUTTON",
                isBlinking          = jsonVal(txt, "isBlinking") == "true",
                isScheduled         = jsonVal(txt, "isScheduled") == "true",
                timeAlarmEpoch      = jsonLong(txt, "timeAlarmEpoch")?.takeIf { it > 0 },
                timeRecStopEpoch    = jsonLong(txt, "timeRecStopEpoch")?.takeIf { it > 0 },
                startDelayMinutes   = jsonInt(txt, "startDelayMinutes")?.takeIf { it >= 0 },
                hazardLvlLo         = if (looksLikeLegacyWithoutHazard) null else hazardLvlLoLegacy,
                hazardLvlHi         = if (looksLikeLegacyWithoutHazard) null else hazardLvlHiLegacy,
                hazardTimeLo        = if (looksLikeLegacyWithoutHazard) null else hazardTimeLoLegacy,
                hazardTimeHi        = if (looksLikeLegacyWithoutHazard) null else hazardTimeHiLegacy,
                hazardLvlLo2        = if (looksLikeLegacyWithoutHazard) null else jsonInt(txt, "hazardLvlLo2"),
                hazardLvlHi2        = if (looksLikeLegacyWithoutHazard) null else jsonInt(txt, "hazardLvlHi2")
            )
        }.getOrElse {
            AppLogger.warn("Template", "Logger template load failed: ${file.name}", it)
            null
        }

        /** Создаёт шаблон из текущего DeviceConfig */
        fun fromConfig(cfg: DeviceConfig) = LoggerTemplate(
            name                = cfg.name,
            period              = cfg.period,
            recordType          = cfg.recordType.name,
            startType           = cfg.startType.name,
            isBlinking          = cfg.isBlinking,
            isScheduled         = cfg.isScheduled,
            timeAlarmEpoch      = cfg.timeAlarm.takeIf { it.epochSecond > 0 }?.epochSecond,
            timeRecStopEpoch    = cfg.timeRecStop.takeIf { it.epochSecond > 0 }?.epochSecond,
            startDelayMinutes   = cfg.startDelayMinutes.takeIf { it > 0 },
            hazardLvlLo         = if (cfg.hasHazard) cfg.hazardLvlLo  else null,
            hazardLvlHi         = if (cfg.hasHazard) cfg.hazardLvlHi  else null,
            hazardTimeLo        = if (cfg.hasHazard) cfg.hazardTimeLo else null,
            hazardTimeHi        = if (cfg.hasHazard) cfg.hazardTimeHi else null,
            hazardLvlLo2        = if (cfg.hasHazard) cfg.hazardLvlLo2 else null,
            hazardLvlHi2        = if (cfg.hasHazard) cfg.hazardLvlHi2 else null
        )

        /**
         * Captures the raw text after the key up to the first comma, newline or closing brace,
         * then trims it. Quoted values keep their quotes, which callers strip. The key is inserted
         * into the pattern as is.
         */
        private fun jsonVal(txt: String, key: String): String? =
            Regex("\"$key\"\\s*:\\s*([^,\\n}]+)")
                .find(txt)?.groupValues?.get(1)?.trim()

        /**
         * Reads a quoted string value written by jsonStr and removes its escape backslashes.
         */
        private fun jsonStrVal(txt: String, key: String): String? =
            Regex("\"$key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .find(txt)?.groupValues?.get(1)
                ?.replace(Regex("\\\\(.)")) { it.groupValues[1] }

        /**
         * The literal null and non-numeric text both give null.
         */
        private fun jsonLong(txt: String, key: String): Long? =
            jsonVal(txt, key)?.takeIf { it != "null" }?.toLongOrNull()
        private fun jsonInt(txt: String, key: String): Int? =
            jsonVal(txt, key)?.takeIf { it != "null" }?.toIntOrNull()
    }
}
