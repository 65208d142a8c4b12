/*
 * Holds one release's version info and Russian and English texts, picks text per language with
 * fallback, and converts to a changelog entry.
 */
package com.garvimex.update

import com.garvimex.common.AppLanguage

data class ReleaseNotesEntry(
    val versionSemver: String,
    val publishedAt: String,
    val versionBuild: String = "",
    val headlineRu: String = "",
    val headlineEn: String = "",
    val notesRu: String,
    val notesEn: String,
) {
    /**
     * Any language but EN prefers Russian; a blank choice falls back to the other language, so
     * both blank yields blank.
     */
    fun headline(lang: AppLanguage): String =
        when (lang) {
            AppLanguage.EN -> headlineEn.ifBlank { headlineRu }
            else -> headlineRu.ifBlank { headlineEn }
        }

    fun notes(lang: AppLanguage): String =
        when (lang) {
            AppLanguage.EN -> notesEn.ifBlank { notesRu }
            else -> notesRu.ifBlank { notesEn }
        }

    /**
     * Headlines are not carried over.
     */
    fun toChangelogEntry(): UpdateChangelogEntry =
        UpdateChangelogEntry(
            versionSemver = versionSemver,
            versionBuild = versionBuild,
            publishedAt = publishedAt,
            releaseNotesRu = notesRu,
            releaseNotesEn = notesEn,
        )
}
