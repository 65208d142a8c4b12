/*
 * Chooses a macOS update path from the download URL's extension. A .pkg is fetched, hash-checked
 * and installed, while a .dmg is fetched, hash-checked, cleared of quarantine and opened. Any
 * other URL goes to the browser. Failures in the first two paths are logged and returned as the
 * Result.
 */
package com.garvimex.update

import com.garvimex.logging.AppLogger
import java.io.File

internal fun downloadAndApplyMacOsBody(
    manifest: UpdateManifest,
    onProgress: (downloaded: Long, total: Long) -> Unit
): Result<Unit> {
    // Lowercasing makes the extension test case-insensitive, so a URL ending in "App.PKG" takes
    // the package path.
    val urlLower = manifest.downloadUrl.lowercase()
    // A .pkg is installed in place, a .dmg is opened for the user; anything else goes to the browser.
    if (urlLower.endsWith(".pkg")) {
        return runCatching {
            val dir = AppUpdate.updatesCacheDir().apply { mkdirs() }
            val pkg = File(dir, "EClerk-2.0-macOS.pkg")
            AppUpdate.downloadFile(manifest.downloadUrl, pkg, manifest.sizeBytes, onProgress)
            AppUpdate.verifySha256(pkg, manifest.sha256)
            AppUpdate.requireIdleDevice()
            AppUpdate.launchMacPkgUpgrade(pkg)
        }.onFailure { t ->
            AppLogger.warn("Update", "macOS install failed: ${t.message}", t)
        }
    }
    if (urlLower.endsWith(".dmg")) {
        // The explicit Unit type is needed because the last expression, start(), returns a
        // Process.
        return runCatching<Unit> {
            val dir = AppUpdate.updatesCacheDir().apply { mkdirs() }
            val dmg = File(dir, "EClerk-2.0-macOS.dmg")
            AppUpdate.downloadFile(manifest.downloadUrl, dmg, manifest.sizeBytes, onProgress)
            AppUpdate.verifySha256(dmg, manifest.sha256)
            AppUpdate.clearMacQuarantine(dmg)
            AppUpdate.requireIdleDevice()
            ProcessBuilder("open", dmg.absolutePath).start()
        }.onFailure { t ->
            AppLogger.warn("Update", "macOS open failed: ${t.message}", t)
        }
    }
    // A URL with anything after the extension, such as "app.dmg?x=1", also ends up here.
    AppUpdate.openDownloadInBrowser(manifest.downloadUrl)
    return Result.success(Unit)
}
