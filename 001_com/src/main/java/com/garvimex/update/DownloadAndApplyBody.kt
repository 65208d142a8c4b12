/*
 * Validates the manifest's download URL, then hands the download to the platform-specific
 * installer. The legacy Windows runtime check comes before the desktop OS dispatch, so it takes
 * priority.
 */
package com.garvimex.update

import com.garvimex.isWinLegacyRuntime
import com.garvimex.logging.AppLogger

internal suspend fun downloadAndApplyBody(
    manifest: UpdateManifest,
    onProgress: (downloaded: Long, total: Long) -> Unit
): Result<Unit> {
    runCatching {
        UpdateManifestValidator.validateDownloadUrl(manifest.downloadUrl)
    }.onFailure { t ->
        AppLogger.warn("Update", "Rejected download URL: ${t.message}", t)
        // Because onFailure is inline, this return exits the whole function, so no installer runs
        // for a rejected URL.
        return Result.failure(t)
    }
    if (isWinLegacyRuntime()) {
        return AppUpdate.downloadAndApplyWinLegacy(manifest, onProgress)
    }
    return when (AppUpdate.desktopOs) {
        DesktopOs.Windows -> AppUpdate.downloadAndApplyWindows(manifest, onProgress)
        DesktopOs.MacOs -> AppUpdate.downloadAndApplyMacOs(manifest, onProgress)
        DesktopOs.Linux -> AppUpdate.downloadAndApplyLinux(manifest, onProgress)
        // Unrecognised systems report success without downloading anything.
        DesktopOs.Other -> Result.success(Unit)
    }
}
