/*
 * Checks a per-platform remote manifest for a newer build, downloads the installer it names,
 * verifies it by SHA-256 and launches the platform's installer. Every network step goes through
 * openValidatedGet, which follows redirects by hand and validates each hop. Windows has a staged
 * flow with an order: downloadPackage (resumable) writes a fixed cache-dir file, verifyPackage or
 * hasDownloadedPackage re-checks it, launchStagedInstall starts a detached helper and writes a
 * pending record, and consumePostUpdateResult reads the helper's outcome on a later start. macOS
 * and Linux download a fixed-name package in one pass and hand it to a privileged installer. The
 * updates cache directory, the lazily read test manifest override and the lazily read Windows
 * install location are shared by all these paths.
 */
package com.garvimex.update

import com.garvimex.AppBuildInfo
import com.garvimex.hid.DeviceService
import com.garvimex.logging.AppLogger
import java.awt.Desktop
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Cross-platform update check and install (Windows / macOS / Linux).
 * Network I/O runs on [Dispatchers.IO].
 */
object AppUpdate {

    /**
     * Read once on first access; the system property wins over the environment variable, and a
     * blank value counts as absent. Only a non-blank override switches the validator to accept
     * local hosts, as a side effect of this first read.
     */
    private val testManifestOverride: String? by lazy {
        val raw = System.getProperty("eclerk.update.testManifest")
            ?: System.getenv("ECLERK_UPDATE_TEST_MANIFEST")
        raw?.trim()?.takeIf { it.isNotEmpty() }?.also {
            UpdateManifestValidator.allowLocalTestHosts = true
            AppLogger.warn("Update", "TEST MODE: manifest override $it (localhost allowed)")
        }
    }

    /** Set by unit tests to redirect [updatesCacheDir]. */
    @Volatile
    internal var cacheDirOverrideForTests: File? = null

    /**
     * Detected again on each access rather than cached.
     */
    private val desktopOs: DesktopOs get() = DesktopOs.detect()

    val isSupported: Boolean get() = desktopOs != DesktopOs.Other

    /** Staged in-place install is available only for Windows installer builds. */
    fun supportsStagedInstall(): Boolean =
        desktopOs == DesktopOs.Windows && canInstallInPlace()

    /**
     * Maps the catalog outcome onto the check result; a Failed message is passed through
     * unchanged.
     */
    suspend fun checkForUpdates(manual: Boolean): UpdateCheckResult =
        withContext(Dispatchers.IO) {
            when (val catalog = fetchUpdateCatalogInternal(manual)) {
                is UpdateCatalogResult.Ok ->
                    if (catalog.updateAvailable) {
                        UpdateCheckResult.Available(catalog.manifest)
                    } else {
                        UpdateCheckResult.UpToDate
                    }
                UpdateCatalogResult.Offline -> UpdateCheckResult.Offline
                is UpdateCatalogResult.Failed -> UpdateCheckResult.Failed(catalog.message)
            }
        }

    /**
     * Loads [UpdateManifest] for UI (e.g. What's new).
     */
    suspend fun fetchUpdateCatalog(): UpdateCatalogResult =
        withContext(Dispatchers.IO) { fetchUpdateCatalogInternal(manual = true) }

    /**
     * The download URL is validated before the check is recorded, so a manifest whose download URL
     * is rejected falls into the catch blocks and is not recorded as a completed check. Unknown
     * host and timeout give Offline even for manual checks. Other failures give Failed only when
     * manual is true, so automatic checks stay quiet.
     */
    internal fun fetchUpdateCatalogInternal(manual: Boolean): UpdateCatalogResult {
        if (!isSupported) return UpdateCatalogResult.Failed("unsupported")
        return try {
            val manifest = fetchUpdateManifest()
            UpdateManifestValidator.validateDownloadUrl(manifest.downloadUrl)
            UpdatePrefs.recordCheckCompleted()
            val available = isRemoteVersionNewer(AppBuildInfo.versionBuild, manifest.versionSemver)
            if (available) {
                AppLogger.info("Update", "Available: ${manifest.versionSemver} (${desktopOs.name})")
            } else {
                AppLogger.info("Update", "Up to date: ${AppBuildInfo.versionBuild}")
            }
            UpdateCatalogResult.Ok(manifest, available)
        } catch (e: UnknownHostException) {
            AppLogger.info("Update", "Check skipped (offline): ${e.message}")
            UpdateCatalogResult.Offline
        } catch (e: SocketTimeoutException) {
            AppLogger.info("Update", "Check skipped (timeout): ${e.message}")
            UpdateCatalogResult.Offline
        } catch (e: IOException) {
            AppLogger.warn(
                "Update",
                "Check I/O failed (${AppBuildInfo.updateManifestUrlForCurrentPlatform()}): ${e.message}",
            )
            if (manual) {
                UpdateCatalogResult.Failed(e.message ?: e.javaClass.simpleName)
            } else {
                AppLogger.info("Update", "Check skipped: ${e.message}")
                UpdateCatalogResult.Offline
            }
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            AppLogger.warn("Update", "Check failed: $msg", e)
            if (manual) UpdateCatalogResult.Failed(msg) else UpdateCatalogResult.Offline
        }
    }

    /**
     * On Windows this needs the install location found in the registry. On Linux it needs dpkg to
     * report the package.
     */
    fun canInstallInPlace(): Boolean =
        when (desktopOs) {
            DesktopOs.Windows -> cachedInstallLocation != null
            DesktopOs.MacOs -> true
            DesktopOs.Linux -> isLinuxDebInstalled()
            DesktopOs.Other -> false
        }

    /**
     * On Linux, admin rights are needed only when the package-based in-place install applies.
     */
    fun requiresAdminForInstall(): Boolean =
        when (desktopOs) {
            DesktopOs.MacOs -> true
            DesktopOs.Linux -> canInstallInPlace()
            else -> false
        }

    fun openDownloadInBrowser(url: String) {
        if (!Desktop.isDesktopSupported()) return
        runCatching { Desktop.getDesktop().browse(URI(url)) }
            .onFailure { AppLogger.warn("Update", "Browse failed: ${it.message}", it) }
    }

    /**
     * Reports true while online monitoring runs for the active device or while the device manager
     * is loading.
     */
    fun isUnsafeToUpdateNow(): Boolean {
        val mgr = DeviceService.manager
        if (mgr.onlineMonitoringActiveForActiveDevice.value) return true
        if (mgr.isLoadingState.value) return true
        return false
    }

    suspend fun downloadAndApply(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        when (desktopOs) {
            DesktopOs.Windows -> downloadAndApplyWindows(manifest, onProgress)
            DesktopOs.MacOs -> downloadAndApplyMacOs(manifest, onProgress)
            DesktopOs.Linux -> downloadAndApplyLinux(manifest, onProgress)
            DesktopOs.Other -> Result.failure(IllegalStateException("unsupported"))
        }
    }

    /**
     * Nothing is downloaded here and onProgress is not called. Success is returned even if the
     * browser cannot be opened, because openDownloadInBrowser only logs that failure.
     */
    private fun downloadAndApplyWindows(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> {
        openDownloadInBrowser(manifest.downloadUrl)
        return Result.success(Unit)
    }

    /** Downloads and verifies the installer without launching it. Resumes `<file>.part` across calls. */
    suspend fun downloadPackage(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Order matters: cleanup keeps the target and its .part so a resume survives. Verification
        // runs only after the rename to the final name.
        runCatching {
            check(supportsStagedInstall()) { "In-place install is not available" }
            val target = stagedPackageFile(manifest)
            target.parentFile?.mkdirs()
            cleanupStalePackages(keep = target)
            downloadFileResumable(manifest.downloadUrl, target, manifest.sizeBytes, onProgress)
            verifySha256(target, manifest.sha256)
        }
    }

    /** Whether a staged package for [manifest] of the expected size is already on disk. */
    fun hasDownloadedPackage(manifest: UpdateManifest): Boolean {
        val target = stagedPackageFile(manifest)
        if (!target.isFile) return false
        // A size of zero or less in the manifest means the size is unknown, so any existing file
        // counts as downloaded.
        return manifest.sizeBytes <= 0 || target.length() == manifest.sizeBytes
    }

    /** Re-checks size and SHA-256 of a previously downloaded package without re-downloading. */
    suspend fun verifyPackage(manifest: UpdateManifest): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val target = stagedPackageFile(manifest)
                check(hasDownloadedPackage(manifest)) { "Downloaded file not found" }
                verifySha256(target, manifest.sha256)
            }
        }

    /**
     * Launches the staged installer through a detached helper script and returns.
     */
    fun launchStagedInstall(manifest: UpdateManifest, relaunch: Boolean): Result<Unit> = try {
        check(supportsStagedInstall()) { "In-place install is not available" }
        val setupFile = stagedPackageFile(manifest)
        check(setupFile.isFile) { "Downloaded file not found" }
        val dir = updatesCacheDir()
        // Without a registry install location, the exe path falls back to a folder in the user's
        // home.
        val exeTarget = File(resolveWindowsInstallDirectory(), "EClerk 2.0.exe")
        // The second-resolution stamp also makes the install-*.log names sort in time order; see
        // cleanupStalePackages.
        val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.ROOT)
            .format(java.util.Date())
        val installLog = File(dir, "install-$stamp.log")
        val resultFile = File(dir, "install-result.txt")
        // Removes a result left by an earlier helper run, so consumePostUpdateResult cannot pair
        // it with this new pending record.
        resultFile.delete()
        // Pending record read back by consumePostUpdateResult on the next start.
        File(dir, "pending-install.properties").writeText(
            UpdateInstallRecord.formatPending(
                AppBuildInfo.versionBuild,
                manifest.versionSemver,
                installLog.absolutePath,
                System.currentTimeMillis(),
            ),
            Charsets.UTF_8,
        )
        // Stage the fixed helper template (CRLF for cmd.exe).
        val helper = File(dir, "eclerk-update-helper.cmd")
        // The file is written on every launch, so the helper always matches the bundled constant.
        helper.writeText(WINDOWS_HELPER_SCRIPT.replace("\n", "\r\n"), Charsets.US_ASCII)
        // The positional arguments below (pid, installer, log, result file, exe target, relaunch
        // flag) must stay in the order the helper script reads them.
        val pid = ProcessHandle.current().pid()
        // start() does not wait and the helper's output is discarded, so success here only means
        // the process was spawned.
        ProcessBuilder(
            "cmd.exe",
            "/d",
            "/c",
            "call",
            helper.absolutePath,
            pid.toString(),
            setupFile.absolutePath,
            installLog.absolutePath,
            resultFile.absolutePath,
            exeTarget.absolutePath,
            if (relaunch) "1" else "0",
        ).directory(dir)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        AppLogger.info(
            "Update",
            "Install helper started: ${AppBuildInfo.versionBuild} → ${manifest.versionSemver}, " +
                "pid=$pid, relaunch=$relaunch, log=${installLog.absolutePath}",
        )
        Result.success(Unit)
    } catch (e: Exception) {
        AppLogger.warn("Update", "Install helper failed to start: ${e.message}", e)
        Result.failure(e)
    }

    /**
     * Consumes the result of a previously launched install helper. Returns null when there is
     * no pending install, or when its result file is missing and the install started less than
     * 15 minutes ago. Otherwise the pending record and result file are evaluated and deleted.
     */
    fun consumePostUpdateResult(): PostUpdateResult? {
        // Only the Windows staged flow writes a pending record.
        if (desktopOs != DesktopOs.Windows) return null
        return try {
            val dir = updatesCacheDir()
            val pendingFile = File(dir, "pending-install.properties")
            if (!pendingFile.isFile) return null
            val resultFile = File(dir, "install-result.txt")
            val pendingText = pendingFile.readText(Charsets.UTF_8)
            val resultText = if (resultFile.isFile) resultFile.readText(Charsets.US_ASCII) else null
            // With a result file present, evaluation happens at once whatever the record's age.
            if (resultText == null) {
                // Result not delivered yet. If the pending record is old, evaluate and clear it
                // instead of waiting forever.
                val startedAt = UpdateInstallRecord.parseProperties(pendingText)["startedAtMs"]
                    ?.toLongOrNull() ?: 0L
                // Worked example: a record started 300 000 ms ago is inside 0..899 999, so null is
                // returned and the files are kept. At 1 200 000 ms it is evaluated with a null
                // result. A missing or unparsable startedAtMs becomes 0, which gives a huge
                // difference, so the record is evaluated immediately. A clock set back gives a
                // negative difference, which is also evaluated.
                if (System.currentTimeMillis() - startedAt in 0L until 900_000L) {
                    return null // a helper may still be running — keep artifacts
                }
            }
            val result = UpdateInstallRecord.evaluate(pendingText, resultText, AppBuildInfo.versionBuild)
            // Both files are deleted only after a successful evaluate; an exception leaves them
            // for the next start.
            pendingFile.delete()
            resultFile.delete()
            // After a confirmed install, keep = null removes every staged installer and .part
            // file.
            if (result is PostUpdateResult.Installed) cleanupStalePackages(keep = null)
            AppLogger.info("Update", "Post-update result: $result")
            result
        } catch (e: Exception) {
            AppLogger.warn("Update", "Post-update result read failed: ${e.message}", e)
            null
        }
    }

    /** Opens the install log with the platform's document handler. */
    fun openInstallLog(path: String) {
        if (!Desktop.isDesktopSupported()) return
        val file = File(path)
        // If the log no longer exists, the cache directory is opened instead.
        val target = if (file.isFile) file else updatesCacheDir()
        runCatching { Desktop.getDesktop().open(target) }
            .onFailure { AppLogger.warn("Update", "Open install log failed: ${it.message}", it) }
    }

    /** System property / env only — used by test harnesses and scripts. */
    fun testManifestUrl(): String? = testManifestOverride

    /** Fixed staged package path inside the cache dir; the version part is sanitized. */
    private fun stagedPackageFile(manifest: UpdateManifest): File {
        // Example: "1.2.3+rc 1" becomes "1.2.3_rc_1". A version that is blank after trimming
        // becomes "unknown".
        val version = manifest.versionSemver.trim().replace(Regex("[^0-9A-Za-z._-]"), "_").ifBlank { "unknown" }
        return File(updatesCacheDir(), "EClerk-2.0-Setup-$version.exe")
    }

    /** Deletes installers (and .part files) other than [keep]; keeps only the five newest install logs. */
    private fun cleanupStalePackages(keep: File?) {
        val dir = updatesCacheDir()
        // The .part name is kept as well, so an interrupted download of the current target can
        // still resume.
        val keepNames = keep?.let { setOf(it.name, it.name + ".part") } ?: emptySet()
        dir.listFiles()?.forEach { f ->
            val isPackage = f.name.startsWith("EClerk-2.0-Setup-") || f.name.startsWith("EClerk-2.0-Setup.exe")
            if (isPackage && f.name !in keepNames) f.delete()
        }
        // Names embed yyyyMMdd-HHmmss, so sorting by name descending is newest first and drop(5)
        // deletes everything older than the five newest logs. listFiles returns null for a missing
        // directory, so nothing happens then.
        dir.listFiles { f -> f.name.startsWith("install-") && f.name.endsWith(".log") }
            ?.sortedByDescending { it.name }
            ?.drop(5)
            ?.forEach { it.delete() }
    }

    /** Download to `<file>.part`, resuming via HTTP Range across attempts, then rename. */
    private suspend fun downloadFileResumable(
        urlStr: String,
        target: File,
        expectedSize: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ) {
        val part = File(target.parentFile, target.name + ".part")
        var existing = if (part.isFile) part.length() else 0L
        // Example: expected 50 000 000 bytes but the .part holds 50 100 000, so it is discarded
        // and the download restarts from zero.
        if (expectedSize > 0 && existing > expectedSize) {
            // Corrupt/oversized partial — start over rather than append garbage.
            part.delete()
            existing = 0L
        }
        // When the .part already equals the expected size, no request is made and control goes
        // straight to the length check and rename. An unknown size always downloads.
        if (expectedSize <= 0 || existing < expectedSize) {
            val conn = openValidatedGet(urlStr, UpdateManifestValidator::validateDownloadUrl) { c ->
                c.connectTimeout = 8_000
                c.readTimeout = 60_000
                c.setRequestProperty("User-Agent", "EClerk-2.0-Updater/2.0.4")
                // Range is sent only for a non-empty partial file.
                if (existing > 0) c.setRequestProperty("Range", "bytes=$existing-")
            }
            try {
                val code = conn.responseCode
                val append = when {
                    // The resume is accepted only if Content-Range starts exactly at the local
                    // length. Example: existing 5000 and "bytes 5000-9999/10000" appends. A
                    // missing header gives null, which fails the match.
                    code == 206 && existing > 0 -> {
                        val startMatches = conn.getHeaderField("Content-Range")
                            ?.let { Regex("""bytes\s+(\d+)-""").find(it)?.groupValues?.get(1)?.toLongOrNull() }
                        if (startMatches != existing) {
                            throw IllegalStateException("Server resumed from wrong offset ($startMatches, expected $existing)")
                        }
                        AppLogger.info("Update", "Resuming download from $existing bytes")
                        true
                    }
                    // A 2xx other than an honoured 206 is a full body, so the partial is
                    // overwritten (append = false) from offset 0.
                    code in 200..299 -> {
                        existing = 0L // server ignored Range — start over
                        false
                    }
                    // The partial is deleted first, so the next call starts clean instead of
                    // hitting 416 again.
                    code == 416 -> {
                        part.delete()
                        throw IllegalStateException("Resume rejected by server (HTTP 416), restart the download")
                    }
                    else -> {
                        val err = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                        throw IllegalStateException(formatUpdateCheckHttpError(code, err))
                    }
                }
                // A 206 Content-Length covers only the remaining bytes, so it is added to
                // existing. -1 tells onProgress the total is unknown.
                val total = when {
                    expectedSize > 0 -> expectedSize
                    conn.contentLengthLong > 0 -> existing + conn.contentLengthLong
                    else -> -1L
                }
                // Without a manifest size, the body is capped at 1 GiB.
                val maxBytes = if (expectedSize > 0) expectedSize else 1_073_741_824L
                var downloaded = existing
                FileOutputStream(part, append).use { out ->
                    conn.inputStream.use { input ->
                        val buf = ByteArray(64 * 1024)
                        // Reported once before the first read, so a resumed download shows its
                        // starting offset.
                        onProgress(downloaded, total)
                        while (true) {
                            // Cancellation is checked once per buffer; bytes already written stay
                            // in the .part for the next resume.
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            downloaded += n
                            // The check runs before write, so the chunk that crosses the cap is
                            // never written to disk.
                            if (downloaded > maxBytes) {
                                throw IllegalStateException("Download exceeds expected size ($maxBytes bytes)")
                            }
                            out.write(buf, 0, n)
                            onProgress(downloaded, total)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
        }
        // This also covers the skipped-request case and a stream that ended early.
        val partLen = part.length()
        if (expectedSize > 0 && partLen != expectedSize) {
            throw IllegalStateException("Download incomplete: $partLen of $expectedSize bytes")
        }
        // File.renameTo behaviour over an existing file is platform-dependent, so the old target
        // is removed first.
        target.delete()
        if (!part.renameTo(target)) {
            throw IllegalStateException("Cannot move downloaded file to ${target.name}")
        }
    }

    /**
     * Single pass with no resume: the fixed pkg name is overwritten on each attempt, then the hash
     * is checked before the installer is launched.
     */
    private suspend fun downloadAndApplyMacOs(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val dir = updatesCacheDir().apply { mkdirs() }
            val pkg = File(dir, "EClerk-2.0-update.pkg")
            downloadFile(manifest.downloadUrl, pkg, manifest.sizeBytes, onProgress)
            verifySha256(pkg, manifest.sha256)
            launchMacPkgUpgrade(pkg)
        }
    }

    /**
     * Same sequence as macOS with a .deb: overwrite, verify the hash, then launch the privileged
     * install script.
     */
    private suspend fun downloadAndApplyLinux(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val dir = updatesCacheDir().apply { mkdirs() }
            val deb = File(dir, "EClerk-2.0-update.deb")
            downloadFile(manifest.downloadUrl, deb, manifest.sizeBytes, onProgress)
            verifySha256(deb, manifest.sha256)
            launchLinuxDebUpgrade(deb)
        }
    }

    /**
     * A test override replaces the platform candidate list entirely. Otherwise each candidate is
     * validated, fetched and parsed in order.
     */
    private fun fetchUpdateManifest(): UpdateManifest {
        val testUrl = testManifestOverride
        val candidates = if (testUrl != null) {
            listOf(testUrl)
        } else {
            manifestUrlsForPlatform(
                desktopOs,
                AppBuildInfo.updateManifestUrlForCurrentPlatform(),
            )
        }
        var lastError: Exception? = null
        for ((index, manifestUrl) in candidates.withIndex()) {
            try {
                UpdateManifestValidator.validateManifestUrl(manifestUrl)
                val body = httpGet(manifestUrl)
                val manifest = parseManifestBody(body)
                if (index > 0) {
                    AppLogger.info("Update", "Manifest loaded via fallback: $manifestUrl")
                }
                return manifest
            } catch (e: Exception) {
                lastError = e
                val hasNext = index < candidates.lastIndex
                // Falls back only when another candidate remains and the failure message is judged
                // worth a retry; otherwise the original exception propagates.
                if (!hasNext || !shouldTryNextManifestUrlAfterFailure(e.message)) {
                    throw e
                }
                AppLogger.info(
                    "Update",
                    "Manifest failed ($manifestUrl): ${e.message}; trying fallback",
                )
            }
        }
        // Reached only when the candidate list is empty, because the last candidate's failure is
        // rethrown inside the loop.
        throw lastError ?: IllegalStateException("No manifest URL configured")
    }

    /**
     * macOS and Linux use the per-platform manifest shape converted to UpdateManifest; Windows and
     * Other decode UpdateManifest directly.
     */
    private fun parseManifestBody(body: String): UpdateManifest =
        when (desktopOs) {
            DesktopOs.Windows -> json.decodeFromString(UpdateManifest.serializer(), body)
            DesktopOs.MacOs ->
                json
                    .decodeFromString(PlatformUpdateManifest.serializer(), body)
                    .toUpdateManifest(DesktopOs.MacOs)
            DesktopOs.Linux ->
                json
                    .decodeFromString(PlatformUpdateManifest.serializer(), body)
                    .toUpdateManifest(DesktopOs.Linux)
            DesktopOs.Other -> json.decodeFromString(UpdateManifest.serializer(), body)
        }

    /**
     * Follows redirects by hand, so every hop, including the first URL, passes the caller's
     * validator before any connection is made. Up to six requests are made in total. The returned
     * connection has already read a non-redirect status, and the caller must disconnect it.
     */
    private fun openValidatedGet(
        urlStr: String,
        validate: (String) -> URI,
        configure: (HttpURLConnection) -> Unit,
    ): HttpURLConnection {
        var current = urlStr
        repeat(6) {
            validate(current)
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                configure(this)
            }
            // The connection is released before rethrowing a connect or read failure.
            val code = try {
                conn.responseCode
            } catch (e: Exception) {
                conn.disconnect()
                throw e
            }
            // HttpURLConnection caches the status, so callers reading responseCode again get this
            // same value.
            if (!UpdateManifestValidator.isRedirectCode(code)) return conn
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            // The Location header is resolved against the current URL and checked with the same
            // validator before the next hop.
            current = UpdateManifestValidator.resolveRedirect(current, location, validate)
            AppLogger.info("Update", "Redirect $code → $current")
        }
        throw IllegalStateException("Too many redirects from $urlStr")
    }

    /**
     * Short 8 s timeouts suit a small JSON body. For non-2xx responses the error body is read so
     * it can be put into the exception message.
     */
    private fun httpGet(urlStr: String): String {
        val conn = openValidatedGet(urlStr, UpdateManifestValidator::validateManifestUrl) { c ->
            c.connectTimeout = 8_000
            c.readTimeout = 8_000
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", "EClerk-2.0-Updater/2.0.4")
        }
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                .trimStart('\uFEFF')
            if (code !in 200..299) {
                throw IllegalStateException(formatUpdateCheckHttpError(code, body))
            }
            return body
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Unlike the resumable path, this writes straight to target from offset 0. It does not check
     * for coroutine cancellation inside the loop and reports progress only after each chunk.
     */
    internal fun downloadFile(
        urlStr: String,
        target: File,
        expectedSize: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ) {
        val conn = openValidatedGet(urlStr, UpdateManifestValidator::validateDownloadUrl) { c ->
            c.connectTimeout = 8_000
            c.readTimeout = 300_000
            c.setRequestProperty("User-Agent", "EClerk-2.0-Updater/2.0.4")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw IllegalStateException(formatUpdateCheckHttpError(code, err))
            }
            val total = when {
                expectedSize > 0 -> expectedSize
                conn.contentLengthLong > 0 -> conn.contentLengthLong
                else -> -1L
            }
            // Same size cap as the resumable download: the manifest size, or 1 GiB when that is
            // unknown.
            val maxBytes = if (expectedSize > 0) expectedSize else 1_073_741_824L
            target.outputStream().use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        downloaded += n
                        if (downloaded > maxBytes) {
                            throw IllegalStateException("Download exceeds expected size ($maxBytes bytes)")
                        }
                        out.write(buf, 0, n)
                        onProgress(downloaded, total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The expected value is trimmed and lowercased, so an uppercase hash in the manifest matches.
     * Only its length of 64 is checked before hashing.
     */
    internal fun verifySha256(file: File, expectedHex: String) {
        val expected = expectedHex.trim().lowercase()
        require(expected.length == 64) { "Invalid sha256 in manifest" }
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each signed byte is formatted as two lowercase hex digits; for example, byte -1 becomes
        // "ff".
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != expected) error("SHA-256 mismatch")
    }

    /**
     * The test override wins. A blank user.home falls back to ".". The directory is not created
     * here, so callers call mkdirs where they need it.
     */
    internal fun updatesCacheDir(): File {
        cacheDirOverrideForTests?.let { return it }
        val home = System.getProperty("user.home").orEmpty().ifBlank { "." }
        val dir = when (desktopOs) {
            DesktopOs.MacOs -> File(home, "Library/Application Support/EClerk 2.0/updates")
            DesktopOs.Linux -> File(home, ".local/share/EClerk 2.0/updates")
            else -> {
                // Windows and Other prefer LOCALAPPDATA and fall back to the home directory.
                val base = System.getenv("LOCALAPPDATA").orEmpty().ifBlank { home }
                File(base, "EClerk 2.0${File.separator}updates")
            }
        }
        return dir
    }

    /**
     * The registry is queried at most once per process after a successful read. Only Windows paths
     * touch this value.
     */
    private val cachedInstallLocation: String? by lazy {
        readInstallLocationFromRegistry()
    }

    private fun readInstallLocationFromRegistry(): String? {
        val regKey =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" +
                "{C3D59B1E-8F4A-4E2C-9B7A-1D0F5E4C3B2A}_is1"
        val proc = ProcessBuilder(
            "reg",
            "query",
            regKey,
            "/v",
            "InstallLocation",
        ).redirectErrorStream(true).start()
        // The output is read fully before waitFor, so a full pipe cannot block the child process.
        val output = proc.inputStream.bufferedReader().use { it.readText() }
        proc.waitFor()
        if (proc.exitValue() != 0) return null
        val line = output.lineSequence().firstOrNull { it.contains("InstallLocation", ignoreCase = true) }
            ?: return null
        // Takes the text after the REG_SZ type marker on the InstallLocation line. The value is
        // accepted only if it names an existing directory, with trailing separators removed.
        val value = line.substringAfter("REG_SZ").trim()
        return value.takeIf { it.isNotBlank() && File(it).isDirectory }?.trimEnd('\\', '/')
    }

    private fun resolveWindowsInstallDirectory(): File =
        cachedInstallLocation?.let(::File)
            ?: File(System.getProperty("user.home"), "EClerk 2.0")

    private fun isMacAppInstalled(): Boolean =
        File("/Applications", "EClerk 2.0.app").isDirectory

    /** Removes the quarantine attribute so the installer is not blocked; failures are ignored. */
    internal fun clearMacQuarantine(file: File) {
        // xattr -cr clears all extended attributes recursively. The process is waited for, but its
        // exit status and any launch error are discarded.
        runCatching {
            ProcessBuilder("/usr/bin/xattr", "-cr", file.absolutePath)
                .redirectErrorStream(true)
                .start()
                .waitFor()
        }
    }

    /** Runs the pkg installer with administrator privileges via osascript; the path is passed as an argument. */
    @Throws(IOException::class)
    internal fun launchMacPkgUpgrade(pkgFile: File) {
        clearMacQuarantine(pkgFile)
        // The pkg path reaches AppleScript as argv item 1 and is shell-quoted with quoted form, so
        // spaces or quotes in the path cannot alter the installer command. The process is started
        // without waiting, and the administrator password prompt appears asynchronously.
        ProcessBuilder(
            "/usr/bin/osascript",
            "-e",
            "on run argv",
            "-e",
            "do shell script \"installer -pkg \" & quoted form of (item 1 of argv) & \" -target /\" with administrator privileges",
            "-e",
            "end run",
            pkgFile.absolutePath,
        ).start()
        AppLogger.info("Update", "Launched macOS pkg installer: ${pkgFile.name}")
    }

    private fun isLinuxDebInstalled(): Boolean {
        val proc = try {
            // A missing dpkg binary throws IOException at start, which is treated as not
            // installed.
            ProcessBuilder("dpkg", "-s", "eclerk-2.0").redirectErrorStream(true).start()
        } catch (_: IOException) {
            return false
        }
        proc.waitFor()
        // Exit status 0 from dpkg -s is taken as installed; the output itself is not inspected.
        return proc.exitValue() == 0
    }

    /** Writes a small shell script that installs the .deb through the first available privilege helper. */
    internal fun launchLinuxDebUpgrade(debFile: File) {
        // Tries pkexec, then gksudo, then hands the .deb to xdg-open. exec replaces the shell, so
        // its exit status is that of the chosen helper, and the .deb path arrives as $1.
        val shellScript = "#!/bin/sh\n" +
            "set -e\n" +
            "if command -v pkexec >/dev/null 2>&1; then\n" +
            "  exec pkexec dpkg -i \"\$1\"\n" +
            "fi\n" +
            "if command -v gksudo >/dev/null 2>&1; then\n" +
            "  exec gksudo dpkg -i \"\$1\"\n" +
            "fi\n" +
            "if command -v xdg-open >/dev/null 2>&1; then\n" +
            "  exec xdg-open \"\$1\"\n" +
            "fi\n" +
            "echo \"No privilege helper (pkexec) found\" >&2\n" +
            "exit 1\n"
        // A millisecond timestamp gives each launch its own script file next to the package.
        val scriptFile = File(debFile.parentFile, "eclerk-update-${System.currentTimeMillis()}.sh")
        scriptFile.writeText(shellScript)
        scriptFile.setExecutable(true)
        // Run through /bin/sh, so the script does not depend on the executable bit being set. The
        // process is not waited for.
        ProcessBuilder("/bin/sh", scriptFile.absolutePath, debFile.absolutePath).start()
        AppLogger.info("Update", "Launched Linux deb upgrade: ${debFile.name}")
    }

}
