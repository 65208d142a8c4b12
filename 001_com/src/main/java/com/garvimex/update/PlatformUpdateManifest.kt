/*
 * Turns a per-platform update manifest, read with kotlinx.serialization, into the common
 * UpdateManifest for the running desktop OS. toUpdateManifest branches on DesktopOs: macOS uses
 * the manifest's own top-level download fields, while Linux picks one entry from packages by the
 * current architecture. Both paths reject a blank download URL or SHA-256 through require, and
 * copy version, dates, notes and changelog unchanged.
 */
package com.garvimex.update

import kotlinx.serialization.Serializable

/** Platform-specific manifest (macOS single package or Linux multi-arch). */
@Serializable
data class PlatformUpdateManifest(
    val product: String = "EClerk 2.0",
    val versionSemver: String,
    val versionBuild: String = "",
    val publishedAt: String = "",
    val downloadUrl: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0,
    val packages: List<UpdatePackageArtifact> = emptyList(),
    val releaseNotesRu: String = "",
    val releaseNotesEn: String = "",
    val changelog: List<UpdateChangelogEntry> = emptyList(),
) {
    /**
     * Falls back to the other language when the requested notes are blank, so the result is empty
     * only if both are blank.
     */
    fun releaseNotes(isEnglish: Boolean): String =
        if (isEnglish) releaseNotesEn.ifBlank { releaseNotesRu }
        else releaseNotesRu.ifBlank { releaseNotesEn }

    /**
     * Any OS other than MacOs or Linux throws IllegalStateException through error.
     */
    fun toUpdateManifest(os: DesktopOs): UpdateManifest = when (os) {
        DesktopOs.MacOs -> toUpdateManifestSingle()
        DesktopOs.Linux -> toUpdateManifestForLinux()
        else -> error("Platform manifest is not used for $os")
    }

    private fun toUpdateManifestSingle(): UpdateManifest {
        require(downloadUrl.isNotBlank()) { "downloadUrl is required in platform manifest" }
        // Drops the query string and lowercases, so ".../App.DMG?token=x" passes; the check looks
        // only at the extension.
        val urlLower = downloadUrl.substringBefore('?').lowercase()
        require(urlLower.endsWith(".dmg")) { "macOS downloadUrl must be EClerk-2.0-macOS.dmg" }
        require(sha256.isNotBlank()) { "sha256 is required in platform manifest" }
        return UpdateManifest(
            product = product,
            versionSemver = versionSemver,
            versionBuild = versionBuild,
            publishedAt = publishedAt,
            downloadUrl = downloadUrl,
            sha256 = sha256,
            sizeBytes = sizeBytes,
            releaseNotesRu = releaseNotesRu,
            releaseNotesEn = releaseNotesEn,
            changelog = changelog,
        )
    }

    private fun toUpdateManifestForLinux(): UpdateManifest {
        val arch = currentLinuxDebArch()
        // The first package whose arch matches currentLinuxDebArch() ignoring case wins, later
        // duplicates are ignored, and no match throws.
        val pkg = packages.firstOrNull { it.arch.equals(arch, ignoreCase = true) }
            ?: error("No package for architecture $arch in update-linux.json")
        require(pkg.downloadUrl.isNotBlank()) { "downloadUrl missing for $arch" }
        require(pkg.sha256.isNotBlank()) { "sha256 missing for $arch" }
        // URL, hash and size come from the chosen package, so the top-level downloadUrl, sha256
        // and sizeBytes are not used on Linux.
        return UpdateManifest(
            product = product,
            versionSemver = versionSemver,
            versionBuild = versionBuild,
            publishedAt = publishedAt,
            downloadUrl = pkg.downloadUrl,
            sha256 = pkg.sha256,
            sizeBytes = pkg.sizeBytes,
            releaseNotesRu = releaseNotesRu,
            releaseNotesEn = releaseNotesEn,
            changelog = changelog,
        )
    }
}
