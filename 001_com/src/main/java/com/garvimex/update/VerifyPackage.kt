/*
 * Checks that the staged package exists, matches the manifest size when one is given, and matches
 * its SHA-256. On any failure it deletes the file, so a fresh download is needed.
 */
package com.garvimex.update

import com.garvimex.logging.AppLogger

import java.util.concurrent.CancellationException

@Suppress("TooGenericExceptionCaught")
internal fun verifyPackage(manifest: UpdateManifest): Result<Unit> {
    val file = AppUpdate.stagedPackageFile(manifest)
    return try {
        check(file.isFile) { "Downloaded file not found" }
        // A size of 0 or less skips the length check, but the hash check still runs.
        if (manifest.sizeBytes > 0L) {
            check(file.length() == manifest.sizeBytes) {
                "Size mismatch: ${file.length()} of ${manifest.sizeBytes} bytes"
            }
        }
        AppUpdate.verifySha256(file, manifest.sha256)
        AppLogger.info("Update", "Package verified: ${file.name}")
        Result.success(Unit)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        AppLogger.warn("Update", "Package verification failed: ${error.message}", error)
        file.delete()
        Result.failure(error)
    }
}
