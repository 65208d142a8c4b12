/*
 * Finds the release notes for a version, trying the update manifest's changelog first and the
 * bundled catalog second. Each path returns null instead of a release whose bodies are both blank,
 * so a manifest entry without text falls through to the catalog.
 */
package com.garvimex.whatsnew

import com.garvimex.update.ReleaseNotesCatalog
import com.garvimex.update.UpdateManifest

/** Ресурсы «Что нового» по версии приложения. */
object WhatsNewContent {

    /** Сначала из manifest.changelog, затем из [ReleaseNotesCatalog]. */
    fun resolve(versionKey: String, manifest: UpdateManifest?): WhatsNewRelease? {
        return manifest?.let { fromManifest(it, versionKey) }
            ?: fromCatalog(versionKey)
    }

    fun release(versionKey: String): WhatsNewRelease? = fromCatalog(versionKey)

    fun fromManifest(manifest: UpdateManifest, versionKey: String): WhatsNewRelease? {
        val key = versionKey.trim()
        if (key.isBlank()) return null
        // Matching is exact string equality against the trimmed key, and that trimmed key, not the
        // raw argument, becomes the release's versionKey.
        val entry = manifest.changelogForDisplay().firstOrNull { it.versionSemver == key } ?: return null
        return WhatsNewRelease.from(entry, versionKey = key).takeIf { it.hasBody() }
    }

    fun fromCatalog(versionKey: String): WhatsNewRelease? =
        ReleaseNotesCatalog.forVersion(versionKey)
            ?.let { WhatsNewRelease.from(it) }
            ?.takeIf { it.hasBody() }

    fun hasNotes(versionKey: String, manifest: UpdateManifest? = null): Boolean {
        val release = resolve(versionKey, manifest) ?: return false
        return release.hasBody()
    }
}
