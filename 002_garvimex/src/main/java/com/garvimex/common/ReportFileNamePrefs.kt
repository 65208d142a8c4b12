/*
 * Stores an ordered list of report file-name parts for each file-name profile in Settings, as a
 * comma-separated string of enum names. Reads decode that string, drop unknown tokens, normalize
 * the result, and fall back to a single Serial part when nothing usable remains. Writes normalize
 * and encode the list, save it, and then increment a revision counter that observers can collect
 * to know the stored templates changed. Normalization removes repeats and lets DateTime displace
 * separate Date and Time parts.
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

    /**
     * Returned whenever the stored or supplied list ends up empty, so callers of parts() and
     * partsOrDefault() never receive an empty list.
     */
    val defaultParts: List<ReportFileNamePart> = listOf(ReportFileNamePart.Serial)

    val presetSerialOnly: List<ReportFileNamePart> =
        listOf(ReportFileNamePart.Serial)
    val presetSerialDateTime: List<ReportFileNamePart> =
        listOf(ReportFileNamePart.Serial, ReportFileNamePart.DateTime)
    val presetLegacyFull: List<ReportFileNamePart> =
        listOf(
            ReportFileNamePart.DocName,
            ReportFileNamePart.DeviceType,
            ReportFileNamePart.Serial,
            ReportFileNamePart.DateTime,
        )

    /**
     * The revision is held in memory only and restarts at 0 each process; it signals a change and
     * carries no stored data.
     */
    private val _changeRevision = MutableStateFlow(0)
    val changeRevision: StateFlow<Int> = _changeRevision.asStateFlow()

    private fun bump() {
        _changeRevision.value += 1
    }

    fun parts(profile: ReportFileNameProfile): List<ReportFileNamePart> {
        val key = keyFor(profile)
        // The value is trimmed, so a stored value of only whitespace is treated the same as an
        // unset key.
        val raw = Settings().getString(key, "").trim()
        if (raw.isEmpty()) return defaultParts
        val parsed = decodeParts(raw)
        // Decoding can yield an empty list even when raw text exists, e.g. "Foo,Bar" where no
        // token is a known part, so the default is applied here too.
        return if (parsed.isEmpty()) defaultParts else parsed
    }

    fun setParts(profile: ReportFileNameProfile, parts: List<ReportFileNamePart>) {
        val normalized = normalizeParts(parts)
        // An empty list is saved as an empty value, which parts() later reads back as defaultParts
        // rather than as an empty list; bump() runs even when the saved value is unchanged.
        val value = if (normalized.isEmpty()) "" else encodeParts(normalized)
        Settings().putString(keyFor(profile), value)
        bump()
    }

    /**
     * Убирает повторы. DateTime заменяет отдельные Date и Time; после DateTime
     * отдельные Date и Time не добавляются.
     */
    fun normalizeParts(parts: List<ReportFileNamePart>): List<ReportFileNamePart> {
        if (parts.isEmpty()) return emptyList()
        // LinkedHashSet keeps first-occurrence order and ignores repeats. For example, [Date,
        // Serial, DateTime, Time, Serial] becomes {Date}, then {Date, Serial}. DateTime then
        // removes Date, giving {Serial, DateTime}. Time is then skipped and the second Serial is
        // ignored, so the result is [Serial, DateTime].
        val seen = LinkedHashSet<ReportFileNamePart>()
        for (p in parts) {
            when (p) {
                ReportFileNamePart.DateTime -> {
                    seen.remove(ReportFileNamePart.Date)
                    seen.remove(ReportFileNamePart.Time)
                    seen.add(ReportFileNamePart.DateTime)
                }
                ReportFileNamePart.Date, ReportFileNamePart.Time -> {
                    if (!seen.contains(ReportFileNamePart.DateTime)) {
                        seen.add(p)
                    }
                }
                else -> seen.add(p)
            }
        }
        return seen.toList()
    }

    fun partsOrDefault(parts: List<ReportFileNamePart>): List<ReportFileNamePart> {
        val normalized = normalizeParts(parts)
        return if (normalized.isEmpty()) defaultParts else normalized
    }

    fun encodeParts(parts: List<ReportFileNamePart>): String =
        normalizeParts(parts).joinToString(",") { it.name }

    fun decodeParts(raw: String): List<ReportFileNamePart> {
        val parts = raw
            .split(',')
            .mapNotNull { token ->
                runCatching { ReportFileNamePart.valueOf(token.trim()) }.getOrNull()
            }
        return normalizeParts(parts)
    }

    private fun keyFor(profile: ReportFileNameProfile): String =
        when (profile) {
            ReportFileNameProfile.Manual -> KEY_MANUAL
            ReportFileNameProfile.AutoSave -> KEY_AUTOSAVE
            ReportFileNameProfile.Ecl -> KEY_ECL
        }
}
