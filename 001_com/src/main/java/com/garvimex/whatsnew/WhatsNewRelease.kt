/*
 * Holds one release's Russian and English headline and body for the what's-new feature, built from
 * a release-notes or changelog entry by the companion factories. The accessors return the
 * requested language's text, falling back to the other language when it is blank.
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
     * Any language other than EN reads the Russian field first; EN with a blank headlineEn yields
     * headlineRu.
     */
    fun headline(lang: AppLanguage): String = if (lang == AppLanguage.EN) {
        headlineEn.ifBlank { headlineRu }
    } else {
        headlineRu.ifBlank { headlineEn }
    }

    fun bodyText(lang: AppLanguage): String = if (lang == AppLanguage.EN) {
        bodyEn.ifBlank { bodyRu }
    } else {
        bodyRu.ifBlank { bodyEn }
    }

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

        // Changelog entries give no headline, so both stay empty; callers may pass their own
        // versionKey.
        fun from(
            entry: UpdateChangelogEntry,
            versionKey: String = entry.versionSemver,
        ): WhatsNewRelease =
            WhatsNewRelease(
                versionKey = versionKey,
                headlineRu = "",
                headlineEn = "",
                bodyRu = entry.releaseNotesRu,
                bodyEn = entry.releaseNotesEn,
            )
    }
}
