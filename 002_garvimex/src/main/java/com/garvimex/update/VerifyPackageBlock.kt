/*
 * Checks that the staged package exists, matches the manifest size and passes the SHA-256 check.
 * Any failure deletes the file so a bad download is not kept, then returns failure. Cancellation
 * is rethrown untouched.
 */
package com.garvimex.update

import com.garvimex.logging.AppLogger
import java.util.concurrent.CancellationException

internal suspend fun verifyPackageBlock(manifest: UpdateManifest): Result<Unit> {
    val file = AppUpdate.stagedPackageFile(manifest)
    return try {
        check(file.isFile) { "Downloaded file not found" }
        // A size of zero or less skips the length check, leaving only the hash check.
        if (manifest.sizeBytes > 0L) {
            check(file.length() == manifest.sizeBytes) {
                "Size mismatch: ${file.length()} of ${manifest.sizeBytes} bytes"
            }
        }
        AppUpdate.verifySha256(file, manifest.sha256)
        AppLogger.info("Update", "Package verified: ${file.name}")
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warn("Update", "Package verification failed: ${e.message}", e)
        file.delete()
        Result.failure(e)
    }
}
