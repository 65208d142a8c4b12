package com.garvimex.update

import kotlinx.serialization.Serializable

/**
 * Манифест обновления (update.json / update-winlegacy.json; для macOS и Linux — результат
 * [PlatformUpdateManifest.toUpdateManifest]). Обязательна только versionSemver; пустой
 * downloadUrl отклоняет [UpdateManifestValidator].
 */
@Serializable
data class UpdateManifest(
    val product: String = "EClerk 2.0",
    val versionSemver: String,
    val versionBuild: String = "",
    val publishedAt: String = "",
    val downloadUrl: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0,
    val releaseNotesRu: String = "",
    val releaseNotesEn: String = "",
    val changelog: List<UpdateChangelogEntry> = emptyList(),
) {
    /**
     * Blank notes fall back to the other language; both blank yields an empty string.
     */
    fun releaseNotes(isEnglish: Boolean): String =
        if (isEnglish) releaseNotesEn.ifBlank { releaseNotesRu }
        else releaseNotesRu.ifBlank { releaseNotesEn }

    /**
     * История релизов с сервера: записи [changelog] с непустой версией, в порядке манифеста.
     * Пустой список — сервер историю не прислал (тогда берётся bundled [ReleaseNotesCatalog]).
     */
    fun changelogForDisplay(): List<UpdateChangelogEntry> =
        changelog.filter { it.versionSemver.isNotBlank() }
}
