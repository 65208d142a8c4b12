/*
 * Stores, for each report file name profile, an ordered list of file name parts in Settings, one
 * key per profile, as comma-separated enum names. Reads fall back to the serial-only default when
 * the stored string is blank or yields no known tokens. Writes normalize the list first and store
 * an empty string for an empty list. After each write, changeRevision is incremented so observers
 * can tell that a template changed. Normalization drops duplicates and lets the combined date-time
 * token replace separate date and time tokens.
 */
package com.garvimex.common

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ReportFileNamePrefs {

    private const val KEY_MANUAL = "report.fileName.manualParts"
    private const val KEY_AUTOSAVE = "report.fileName.autoSaveParts"
    private const val KEY_ECL = "report.fileName.eclParts"

    val defaultParts: List<ReportFileNamePart> = listOf(ReportFileNamePart.Serial)

    val presetSerialOnly: List<ReportFileNamePart> = listOf(ReportFileNamePart.Serial)

    val presetSerialDateTime: List<ReportFileNamePart> = listOf(
        ReportFileNamePart.Serial,
        ReportFileNamePart.DateTime,
    )

    val presetLegacyFull: List<ReportFileNamePart> = listOf(
        ReportFileNamePart.DocName,
        ReportFileNamePart.DeviceType,
        ReportFileNamePart.Serial,
        ReportFileNamePart.DateTime,
    )

    private val _changeRevision = MutableStateFlow(0)
    /** Инкремент после сохранения шаблонов. */
    val changeRevision: StateFlow<Int> = _changeRevision.asStateFlow()

    private fun bump() {
        _changeRevision.value = _changeRevision.value + 1
    }

    fun parts(profile: ReportFileNameProfile): List<ReportFileNamePart> {
        val key = keyFor(profile)
        // A new Settings instance is created on every call, and a missing key reads as an empty
        // string.
        val raw = Settings().getString(key, "").trim()
        if (raw.isEmpty()) return defaultParts
        // decodeParts skips unknown names, so a string made only of unknown tokens also falls back
        // to the default.
        return decodeParts(raw).ifEmpty { defaultParts }
    }

    fun setParts(profile: ReportFileNameProfile, parts: List<ReportFileNamePart>) {
        val normalized = normalizeParts(parts)
        val value = if (normalized.isEmpty()) "" else encodeParts(normalized)
        Settings().putString(keyFor(profile), value)
        // The revision is incremented only after the value is stored.
        bump()
    }

    /**
     * Убирает дублирующиеся токены и выбор «дата и время по отдельности» рядом с комбинированным токеном.
     * Пустой список означает имя по умолчанию (серийный номер).
     */
    fun normalizeParts(parts: List<ReportFileNamePart>): List<ReportFileNamePart> {
        if (parts.isEmpty()) return emptyList()
        // The insertion-ordered set keeps each part at its first position and ignores later
        // duplicates.
        val seen = linkedSetOf<ReportFileNamePart>()
        for (p in parts) {
            when (p) {
                // For example, [Date, Serial, DateTime, Time] becomes [Serial, DateTime]. Date is
                // removed when DateTime arrives, and the later Time is skipped because DateTime is
                // already present.
                ReportFileNamePart.DateTime -> {
                    seen.remove(ReportFileNamePart.Date)
                    seen.remove(ReportFileNamePart.Time)
                    seen.add(ReportFileNamePart.DateTime)
                }
                ReportFileNamePart.Date, ReportFileNamePart.Time -> {
                    if (ReportFileNamePart.DateTime !in seen) seen.add(p)
                }
                else -> seen.add(p)
            }
        }
        return seen.toList()
    }

    /**
     * Нормализует список; пустой результат заменяется на [defaultParts].
     */
    fun partsOrDefault(parts: List<ReportFileNamePart>): List<ReportFileNamePart> =
        normalizeParts(parts).ifEmpty { defaultParts }

    fun encodeParts(parts: List<ReportFileNamePart>): String =
        normalizeParts(parts).joinToString(",") { it.name }

    fun decodeParts(raw: String): List<ReportFileNamePart> {
        // valueOf throws for unknown or blank names, and runCatching turns these into null so they
        // are dropped. For example, "Serial,,Foo" decodes to [Serial].
        val parsed = raw.split(',').mapNotNull { token ->
            runCatching { ReportFileNamePart.valueOf(token.trim()) }.getOrNull()
        }
        return normalizeParts(parsed)
    }

    private fun keyFor(profile: ReportFileNameProfile): String = when (profile) {
        ReportFileNameProfile.Manual -> KEY_MANUAL
        ReportFileNameProfile.AutoSave -> KEY_AUTOSAVE
        ReportFileNameProfile.Ecl -> KEY_ECL
    }
}
