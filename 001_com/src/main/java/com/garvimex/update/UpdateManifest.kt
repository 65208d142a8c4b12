package com.garvimex.update

import kotlinx.serialization.Serializable

/**
 * Update manifest (update.json / update-winlegacy.json; for macOS and Linux the result of
 * [PlatformUpdateManifest.toUpdateManifest]). Only versionSemver is required; an empty
 * downloadUrl is rejected by [UpdateManifestValidator].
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
     * Release history from the server: [changelog] entries with a non-empty version, in manifest order.
     * An empty list means the server sent no history (then the bundled [ReleaseNotesCatalog] is used).
     */
    fun changelogForDisplay(): List<UpdateChangelogEntry> =
        changelog.filter { it.versionSemver.isNotBlank() }
}
