/*
 * Serializable changelog entry whose display version prefers a non-blank build string over the
 * semver.
 */
package com.garvimex.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateChangelogEntry(
    val versionSemver: String,
    val versionBuild: String = "",
    val publishedAt: String = "",
    val releaseNotesRu: String = "",
    val releaseNotesEn: String = "",
) {
    fun displayVersion(): String = versionBuild.ifBlank { versionSemver }

    /**
     * Uses the other language's notes when the requested ones are blank.
     */
    fun releaseNotes(isEnglish: Boolean): String = if (isEnglish) {
        releaseNotesEn.ifBlank { releaseNotesRu }
    } else {
        releaseNotesRu.ifBlank { releaseNotesEn }
    }
}
