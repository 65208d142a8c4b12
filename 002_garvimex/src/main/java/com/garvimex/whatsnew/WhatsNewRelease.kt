/*
 * Holds one release's headline and body in Russian and English, built either from a catalog entry
 * or from a manifest changelog entry. The getters return the requested language and fall back to
 * the other when it is blank. Changelog entries carry no headline, and neither factory fills
 * slides.
 */
package com.garvimex.whatsnew

import com.garvimex.common.AppLanguage
import com.garvimex.update.ReleaseNotesEntry
import com.garvimex.update.UpdateChangelogEntry

data class WhatsNewRelease(
    val versionKey: String,
    val headlineRu: String,
    val headlineEn: String,
    val bodyRu: String,
    val bodyEn: String,
    val slides: List<WhatsNewSlide> = emptyList(),
) {
    /**
     * For EN with a blank English headline the Russian one is returned; any other language prefers
     * Russian and falls back to English.
     */
    fun headline(lang: AppLanguage): String =
        if (lang == AppLanguage.EN) headlineEn.ifBlank { headlineRu } else headlineRu.ifBlank { headlineEn }

    fun bodyText(lang: AppLanguage): String =
        if (lang == AppLanguage.EN) bodyEn.ifBlank { bodyRu } else bodyRu.ifBlank { bodyEn }

    fun hasBody(): Boolean = bodyRu.isNotBlank() || bodyEn.isNotBlank()

    companion object {
        fun from(entry: ReleaseNotesEntry): WhatsNewRelease =
            WhatsNewRelease(
                versionKey = entry.versionSemver,
                headlineRu = entry.headlineRu,
                headlineEn = entry.headlineEn,
                bodyRu = entry.notesRu,
                bodyEn = entry.notesEn,
            )

        fun from(entry: UpdateChangelogEntry, versionKey: String = entry.versionSemver): WhatsNewRelease =
            WhatsNewRelease(
                versionKey = versionKey,
                headlineRu = "",
                headlineEn = "",
                bodyRu = entry.releaseNotesRu,
                bodyEn = entry.releaseNotesEn,
                slides = emptyList(),
            )
    }
}
