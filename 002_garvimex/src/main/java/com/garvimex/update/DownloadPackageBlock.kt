package com.garvimex.update

import com.garvimex.logging.AppLogger
import java.util.concurrent.CancellationException

/**
 * Validates the manifest's download URL, resolves the staged target file, creates its folder,
 * clears stale packages and downloads resumably while reporting progress. Cancellation is logged
 * as a user pause and rethrown so coroutine cancellation still propagates. Any other exception is
 * logged and returned as a failure.
 */
internal suspend fun downloadPackageBlock(
    manifest: UpdateManifest,
    onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit
): Result<Unit> = try {
    AppUpdate.testManifestOverride
    UpdateManifestValidator.validateDownloadUrl(manifest.downloadUrl)
    val target = AppUpdate.stagedPackageFile(manifest)
    target.parentFile?.mkdirs()
    AppUpdate.cleanupStalePackages(target)
    AppUpdate.downloadFileResumable(manifest.downloadUrl, target, manifest.sizeBytes, onProgress)
    Result.success(Unit)
} catch (e: CancellationException) {
    AppLogger.info("Update", "Download paused by user")
    throw e
} catch (e: Exception) {
    AppLogger.warn("Update", "Download failed: ${e.message}", e)
    Result.failure(e)
}
