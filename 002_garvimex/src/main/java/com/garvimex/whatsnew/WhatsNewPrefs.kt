/*
 * Tracks in persistent settings which "What's new" key was last shown, and derives the current key
 * from the build string. shouldShowForCurrentRelease compares the two, so the screen keeps showing
 * until markShown stores the current key; a blank key is never shown or stored.
 */
package com.garvimex.whatsnew

import com.garvimex.AppBuildInfo
import com.garvimex.update.parseVersionSegments
import com.russhwolf.settings.Settings

object WhatsNewPrefs {
    private const val KEY_LAST_SHOWN = "whats_new.last_shown_version"

    fun lastShownVersion(): String =
        Settings().getString(KEY_LAST_SHOWN, "")

    fun markShown(versionKey: String = currentWhatsNewKey()) {
        if (versionKey.isBlank()) return
        Settings().putString(KEY_LAST_SHOWN, versionKey)
    }

    /** Ключ окна «Что нового» = semver без versionBuild (например `1.3.8.1`). */
    fun currentWhatsNewKey(versionBuild: String = AppBuildInfo.versionBuild): String {
        val build = versionBuild.trim()
        val segments = build.split('.')
        // If parsing returns null, the trimmed build string itself becomes the key.
        val semver = parseVersionSegments(
            versionBuild,
            segments.size >= 5,
        ) ?: return build
        // A zero hotfix is dropped: major 1, minor 3, release 8, hotfix 0 gives 1.3.8, while
        // hotfix 1 gives 1.3.8.1.
        return if (semver.hotfix > 0) {
            "${semver.major}.${semver.minor}.${semver.release}.${semver.hotfix}"
        } else {
            "${semver.major}.${semver.minor}.${semver.release}"
        }
    }

    fun shouldShowForCurrentRelease(): Boolean {
        val key = currentWhatsNewKey()
        if (key.isBlank()) return false
        return lastShownVersion() != key
    }
}
