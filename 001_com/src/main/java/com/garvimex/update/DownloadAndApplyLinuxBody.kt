/*
 * Installs a Linux update from a downloaded .deb when in-place install is possible, and otherwise
 * opens the download in a browser.
 */
package com.garvimex.update

import com.garvimex.logging.AppLogger
import java.io.File

internal fun downloadAndApplyLinuxBody(
    manifest: UpdateManifest,
    onProgress: (downloaded: Long, total: Long) -> Unit
): Result<Unit> {
    if (!AppUpdate.canInstallInPlace()) {
        AppUpdate.openDownloadInBrowser(manifest.downloadUrl)
        // The browser fallback counts as success even though nothing was installed.
        return Result.success(Unit)
    }
    return runCatching {
        val dir = AppUpdate.updatesCacheDir().apply { mkdirs() }
        val deb = File(dir, "EClerk-2.0-Linux-${currentLinuxDebArch()}.deb")
        // The steps run in order inside runCatching, so a hash mismatch or a busy device stops
        // before the upgrade launches. The exception is logged and returned as the failure.
        AppUpdate.downloadFile(manifest.downloadUrl, deb, manifest.sizeBytes, onProgress)
        AppUpdate.verifySha256(deb, manifest.sha256)
        AppUpdate.requireIdleDevice()
        AppUpdate.launchLinuxDebUpgrade(deb)
    }.onFailure { t ->
        AppLogger.warn("Update", "Linux install failed: ${t.message}", t)
    }
}
