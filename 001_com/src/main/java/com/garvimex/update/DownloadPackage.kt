/*
 * Downloads the update package to its staged location with resume support and reports the outcome
 * as a Result. It validates the download URL and removes stale packages before the download
 * starts.
 */
package com.garvimex.update

import com.garvimex.logging.AppLogger

import java.util.concurrent.CancellationException

internal suspend fun downloadPackage(
    manifest: UpdateManifest,
    onProgress: (downloaded: Long, total: Long) -> Unit,
): Result<Unit> =
    try {
        AppUpdate.testManifestOverride

        UpdateManifestValidator.validateDownloadUrl(manifest.downloadUrl)
        val target = AppUpdate.stagedPackageFile(manifest).apply { parentFile?.mkdirs() }
        AppUpdate.cleanupStalePackages(target)
        AppUpdate.downloadFileResumable(
            url = manifest.downloadUrl,
            target = target,
            expectedSize = manifest.sizeBytes,
            onProgress = onProgress,
        )
        Result.success(Unit)
    } catch (cancelled: CancellationException) {
        AppLogger.info("Update", "Download paused by user")
        throw cancelled
    } catch (error: Exception) {
        AppLogger.warn("Update", "Download failed: ${error.message}", error)
        Result.failure(error)
    }
