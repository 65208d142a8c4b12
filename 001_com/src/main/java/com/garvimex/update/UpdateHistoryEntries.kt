/*
 * Builds the release history list shown to the user. Entries come from the manifest, or from the
 * bundled catalog when the manifest gives none, and are keyed by trimmed semver with blank fields
 * filled from the catalog. The current build is added if it is missing, and the list is sorted
 * newest first. forDisplay runs the merge through a local helper that calls enrichFromBundledJson
 * for every stored entry.
 */
package com.garvimex.update

import com.garvimex.AppBuildInfo
import com.garvimex.whatsnew.WhatsNewPrefs

object UpdateHistoryEntries {

    /**
     * Список релизов, отсортированный по убыванию версии.
     * Записи с сервера сливаются с bundled [ReleaseNotesCatalog]; если сервер пуст — только каталог + строка текущей сборки.
     */
    fun forDisplay(
        manifest: UpdateManifest?,
        currentVersionBuild: String = AppBuildInfo.versionBuild,
    ): List<UpdateChangelogEntry> {
        val currentKey = WhatsNewPrefs.currentWhatsNewKey(currentVersionBuild)
        val bySemver = linkedMapOf<String, UpdateChangelogEntry>()

        // For a semver already seen, each field keeps its first non-blank value, so earlier
        // entries win over later duplicates. Entries with a blank version are dropped.
        fun putMerged(entry: UpdateChangelogEntry) {
            val key = entry.versionSemver.trim()
            if (key.isBlank()) return
            val existing = bySemver[key]
            val merged =
                if (existing == null) {
                    entry
                } else {
                    existing.copy(
                        versionBuild = existing.versionBuild.ifBlank { entry.versionBuild },
                        publishedAt = existing.publishedAt.ifBlank { entry.publishedAt },
                        releaseNotesRu = existing.releaseNotesRu.ifBlank { entry.releaseNotesRu },
                        releaseNotesEn = existing.releaseNotesEn.ifBlank { entry.releaseNotesEn },
                    )
                }
            bySemver[key] = enrichFromBundledJson(merged)
        }

        val fromServer = manifest?.changelogForDisplay().orEmpty()
        if (fromServer.isNotEmpty()) {
            for (e in fromServer) putMerged(e)
        } else {
            for (e in ReleaseNotesCatalog.entries) {
                putMerged(e.toChangelogEntry())
            }
        }

        // Adds the running build only when its key is not already listed. A catalog entry is
        // preferred, otherwise a bare entry is used, and either one gets the current build string
        // if its own is blank.
        if (currentKey.isNotBlank() && bySemver[currentKey] == null) {
            val catalog = ReleaseNotesCatalog.forVersion(currentKey)
            val injected =
                (catalog?.toChangelogEntry()
                    ?: UpdateChangelogEntry(versionSemver = currentKey, versionBuild = currentVersionBuild))
                    .let { e ->
                        if (e.versionBuild.isBlank()) e.copy(versionBuild = currentVersionBuild) else e
                    }
            putMerged(injected)
        }

        // Passes b before a to compareVersions to get descending order. Unparseable versions are
        // compared as 0.0.0.0.
        return bySemver.values.sortedWith { a, b ->
            val pb = parseVersionSegments(b.versionSemver) ?: ParsedVersion(0, 0, 0, 0)
            val pa = parseVersionSegments(a.versionSemver) ?: ParsedVersion(0, 0, 0, 0)
            compareVersions(pb, pa)
        }
    }

    /** Заполняет пустые поля записи данными из bundled [ReleaseNotesCatalog]. */
    private fun enrichFromBundledJson(e: UpdateChangelogEntry): UpdateChangelogEntry {
        // Returns entries with no catalog match unchanged; otherwise only blank fields take
        // catalog values.
        val c = ReleaseNotesCatalog.forVersion(e.versionSemver) ?: return e
        return e.copy(
            versionBuild = e.versionBuild.ifBlank { c.versionBuild },
            publishedAt = e.publishedAt.ifBlank { c.publishedAt },
            releaseNotesRu = e.releaseNotesRu.ifBlank { c.notesRu },
            releaseNotesEn = e.releaseNotesEn.ifBlank { c.notesEn },
        )
    }
}
