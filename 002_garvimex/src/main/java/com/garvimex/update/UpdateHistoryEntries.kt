/*
 * Builds the changelog list for display: entries come from the manifest or, when it has none, from
 * ReleaseNotesCatalog, are merged by trimmed semver key through putMerged, padded with the running
 * version if absent, and sorted by compareForDisplay.
 */
package com.garvimex.update

import com.garvimex.AppBuildInfo
import com.garvimex.whatsnew.WhatsNewPrefs

/**
 * Remote or bundled changelog entries, merged per version and sorted newest first.
 */
object UpdateHistoryEntries {
    fun forDisplay(
        manifest: UpdateManifest?,
        currentVersionBuild: String = AppBuildInfo.versionBuild,
    ): List<UpdateChangelogEntry> {
        val currentKey = WhatsNewPrefs.currentWhatsNewKey(currentVersionBuild)
        val bySemver = linkedMapOf<String, UpdateChangelogEntry>()

        // A null manifest and an empty changelog both switch the whole list to the bundled
        // catalog.
        val remoteEntries = manifest?.changelogForDisplay().orEmpty()
        if (remoteEntries.isNotEmpty()) {
            for (entry in remoteEntries) {
                putMerged(bySemver, entry)
            }
        } else {
            for (item in ReleaseNotesCatalog.entries) {
                putMerged(bySemver, item.toChangelogEntry())
            }
        }

        // Makes sure the running version appears even when neither source lists it; if the catalog
        // lacks it too, a bare entry built from the key and build is used, and a blank
        // versionBuild falls back to currentVersionBuild.
        if (currentKey.isNotBlank() && bySemver[currentKey] == null) {
            val item = ReleaseNotesCatalog.forVersion(currentKey)
            val local =
                item?.toChangelogEntry()
                    ?: UpdateChangelogEntry(currentKey, currentVersionBuild)
            val display = local.versionBuild.ifBlank { currentVersionBuild }
            putMerged(bySemver, local.copy(versionBuild = display))
        }

        return bySemver.values.sortedWith { a, b ->
            compareForDisplay(a, b)
        }
    }

    private fun enrichFromBundledJson(entry: UpdateChangelogEntry): UpdateChangelogEntry {
        val item = ReleaseNotesCatalog.forVersion(entry.versionSemver) ?: return entry
        return entry.copy(
            versionBuild = entry.versionBuild.ifBlank { item.versionBuild },
            publishedAt = entry.publishedAt.ifBlank { item.publishedAt },
            releaseNotesRu = entry.releaseNotesRu.ifBlank { item.notesRu },
            releaseNotesEn = entry.releaseNotesEn.ifBlank { item.notesEn },
        )
    }

    /**
     * The first non-blank value for each field wins: a stored entry keeps its fields and only
     * blank ones take the incoming entry's values, then any still blank come from the catalog.
     * Blank keys are dropped, and trimming makes " 1.2 " and "1.2" one entry.
     */
    private fun putMerged(
        bySemver: MutableMap<String, UpdateChangelogEntry>,
        entry: UpdateChangelogEntry,
    ) {
        val key = entry.versionSemver.trim()
        if (key.isBlank()) return
        val existing = bySemver[key]
        val merged =
            if (existing == null) {
                entry
            } else {
                existing.copy(
                    versionBuild =
                        existing.versionBuild.ifBlank { entry.versionBuild },
                    publishedAt =
                        existing.publishedAt.ifBlank { entry.publishedAt },
                    releaseNotesRu =
                        existing.releaseNotesRu.ifBlank { entry.releaseNotesRu },
                    releaseNotesEn =
                        existing.releaseNotesEn.ifBlank { entry.releaseNotesEn },
                )
            }
        bySemver[key] = enrichFromBundledJson(merged)
    }

    private fun compareForDisplay(
        a: UpdateChangelogEntry,
        b: UpdateChangelogEntry,
    ): Int {
        val va = parseVersionSegments(a.versionSemver) ?: ParsedVersion(0, 0, 0, 0)
        val vb = parseVersionSegments(b.versionSemver) ?: ParsedVersion(0, 0, 0, 0)
        return compareVersions(vb, va)
    }
}
