/*
 * Downloads and applies an update for the Win7/8 legacy build. The URL suffix decides between a
 * Setup .exe run silently and a portable ZIP extracted into a staging folder. Both paths validate
 * the URL, download into the updates cache, check the SHA-256 and then hand off to an AppUpdate
 * launcher. Failures are logged and returned as Result.failure. When no legacy install directory
 * is found, the download URL is opened in a browser instead.
 */
package com.garvimex.update

import com.garvimex.logging.AppLogger

import java.io.File

import net.lingala.zip4j.ZipFile

internal fun downloadAndApplyWinLegacy(
    manifest: UpdateManifest,
    onProgress: (downloaded: Long, total: Long) -> Unit,
): Result<Unit> {
    // This check runs outside runCatching, so a non-winlegacy URL throws IllegalArgumentException
    // to the caller instead of returning a failed Result.
    require(manifest.downloadUrl.lowercase().contains("winlegacy")) {
        "Refusing non-winlegacy artifact for Win7/8 client"
    }

    val installDir = AppUpdate.resolveWinLegacyInstallDirectory()
    if (installDir == null) {
        // With no local install to upgrade, opening the browser counts as success.
        AppUpdate.openDownloadInBrowser(manifest.downloadUrl)
        return Result.success(Unit)
    }

    // Suffix matching is case-insensitive, so a URL ending in "App.EXE" takes the Setup path.
    val downloadUrl = manifest.downloadUrl.lowercase()
    if (downloadUrl.endsWith(".exe")) {
        return runCatching {
            val cacheDir = AppUpdate.updatesCacheDir().also { it.mkdirs() }
            UpdateManifestValidator.validateDownloadUrl(manifest.downloadUrl)
            val setupFile = File(
                cacheDir,
                AppUpdate.artifactFileName(manifest.downloadUrl, "EClerk-2.0-winlegacy-Setup.exe"),
            )
            AppUpdate.downloadFile(
                url = manifest.downloadUrl,
                target = setupFile,
                expectedSize = manifest.sizeBytes,
                onProgress = onProgress,
            )
            AppUpdate.verifySha256(setupFile, manifest.sha256)
            AppUpdate.launchSilentWinLegacyUpgrade(setupFile, installDir)
        }.onFailure { error ->
            AppLogger.warn("Update", "Winlegacy Setup install failed: ${error.message}", error)
        }
    }

    return runCatching {
        // Any URL ending in neither .exe nor .zip ends here as a failed Result.
        require(downloadUrl.endsWith(".zip")) {
            "Winlegacy update must be Setup.exe or portable ZIP"
        }
        val cacheDir = AppUpdate.updatesCacheDir().also { it.mkdirs() }
        UpdateManifestValidator.validateDownloadUrl(manifest.downloadUrl)
        val zipFile = File(
            cacheDir,
            AppUpdate.artifactFileName(manifest.downloadUrl, "EClerk-2.0-winlegacy-x64-portable.zip"),
        )
        AppUpdate.downloadFile(
            url = manifest.downloadUrl,
            target = zipFile,
            expectedSize = manifest.sizeBytes,
            onProgress = onProgress,
        )
        AppUpdate.verifySha256(zipFile, manifest.sha256)

        // The millisecond timestamp gives each attempt its own staging folder, so the delete only
        // clears a collision within the same millisecond.
        val staging = File(cacheDir, "winlegacy-staging-${System.currentTimeMillis()}")
        if (staging.exists()) staging.deleteRecursively()
        staging.mkdirs()
        ZipFile(zipFile).extractAll(staging.absolutePath)
        // The archive may nest its payload, so findWinLegacyPayloadRoot looks for it; null means
        // the layout was not recognised.
        val payloadRoot = AppUpdate.findWinLegacyPayloadRoot(staging)
            ?: error("Unexpected winlegacy ZIP layout")
        AppUpdate.launchWinLegacyPortableUpgrade(payloadRoot, installDir)
    }.onFailure { error ->
        AppLogger.warn("Update", "Winlegacy ZIP install failed: ${error.message}", error)
    }
}
