/*
 * Drives desktop self-update: it fetches a version manifest over HTTP, downloads the installer
 * package into a per-OS cache folder and starts an external installer process for the current
 * platform. Every HTTP request goes through openValidatedGet, which validates each URL and follows
 * redirects by hand. Public suspend entry points move their blocking work onto Dispatchers.IO.
 * isUnsafeToUpdateNow gates installs on the state of the device connection. On Windows,
 * launchStagedInstall expects the package at stagedPackageFile and writes a pending marker before
 * starting a helper script, and a later consumePostUpdateResult reads and clears that marker
 * together with the helper's result file.
 */
package com.garvimex.update

import com.garvimex.AppBuildInfo
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceService
import com.garvimex.logging.AppLogger
import java.awt.Desktop
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

object AppUpdate {
    /**
     * Read once per run, from the system property first and the environment variable second. On
     * first access a non-null value also switches the validator into accepting local test hosts,
     * so that relaxation only takes effect once something reads this property.
     */
    internal val testManifestOverride: String? by lazy {
        val raw = System.getProperty("eclerk.update.testManifest")
            ?: System.getenv("ECLERK_UPDATE_TEST_MANIFEST")
        // A value made only of whitespace counts as absent and leaves normal mode in place.
        val url = raw?.trim()?.takeIf { it.isNotEmpty() }
        if (url != null) {
            UpdateManifestValidator.allowLocalTestHosts = true
            AppLogger.warn("Update", "TEST MODE: manifest override $url (localhost allowed)")
        }
        url
    }

    /**
     * When set, updatesCacheDir returns this folder unchanged, so staged packages, install
     * markers, helper scripts and logs all land there.
     */
    @Volatile
    internal var cacheDirOverrideForTests: File? = null

    /**
     * A computed getter, so DesktopOs.detect() runs again on every read rather than being cached.
     */
    internal val desktopOs: DesktopOs
        get() = DesktopOs.detect()

    /**
     * Lazy, so the registry query process is started at most once per run; it is read only on
     * Windows code paths, and it holds null when the query fails or the stored folder no longer
     * exists.
     */
    private val cachedInstallLocation: String? by lazy {
        readInstallLocationFromRegistry()
    }

    fun isSupported(): Boolean {
        // The legacy Windows runtime counts as supported whatever DesktopOs.detect() reports.
        if (com.garvimex.isWinLegacyRuntime()) return true
        return desktopOs != DesktopOs.Other
    }

    /**
     * Switches to the IO dispatcher so the network and file work never runs on the caller's
     * thread.
     */
    suspend fun checkForUpdates(manual: Boolean): UpdateCheckResult = withContext(Dispatchers.IO) {
        checkForUpdatesBody(manual)
    }

    /** Static catalog from [com.garvimex.AppBuildInfo.updateManifestUrlForCurrentPlatform] (or dev test override). */
    suspend fun fetchUpdateCatalog(): UpdateCatalogResult = withContext(Dispatchers.IO) {
        fetchUpdateCatalogBlock()
    }

    /**
     * Converts every failure into a result value instead of throwing. The catch order matters:
     * UnknownHostException and SocketTimeoutException are IOExceptions, so they must come first to
     * be reported as Offline even for manual checks. Any other failure becomes Failed with a
     * message when manual is true, and Offline for background checks.
     */
    internal fun fetchUpdateCatalogInternal(manual: Boolean): UpdateCatalogResult {
        if (!isSupported()) {
            return UpdateCatalogResult.Failed("unsupported")
        }
        return try {
            val manifest = fetchUpdateManifest()
            // The download URL is validated here, before the check is recorded, so a manifest with
            // a rejected URL never counts as a completed check.
            UpdateManifestValidator.validateDownloadUrl(manifest.downloadUrl)
            UpdatePrefs.recordCheckCompleted()
            val updateAvailable = isRemoteVersionNewer(AppBuildInfo.versionBuild, manifest.versionSemver)
            if (updateAvailable) {
                AppLogger.info("Update", "Available: ${manifest.versionSemver} (${desktopOs.name})")
            } else {
                AppLogger.info("Update", "Up to date: ${AppBuildInfo.versionBuild}")
            }
            UpdateCatalogResult.Ok(manifest, updateAvailable)
        } catch (e: UnknownHostException) {
            AppLogger.info("Update", "Check skipped (offline): ${e.message}")
            UpdateCatalogResult.Offline
        } catch (e: SocketTimeoutException) {
            AppLogger.info("Update", "Check skipped (timeout): ${e.message}")
            UpdateCatalogResult.Offline
        } catch (e: IOException) {
            val url = AppBuildInfo.updateManifestUrlForCurrentPlatform()
            AppLogger.warn("Update", "Check I/O failed ($url): ${e.message}")
            if (manual) {
                UpdateCatalogResult.Failed(e.message ?: e.javaClass.simpleName)
            } else {
                AppLogger.info("Update", "Check skipped: ${e.message}")
                UpdateCatalogResult.Offline
            }
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            AppLogger.warn("Update", "Check failed: $msg", e)
            if (manual) {
                UpdateCatalogResult.Failed(msg)
            } else {
                UpdateCatalogResult.Offline
            }
        }
    }

    /**
     * macOS is always true; Linux depends on a dpkg probe that starts a process on every call;
     * Windows needs the registry install folder; the legacy runtime needs either its registry
     * entry or a portable folder layout.
     */
    fun canInstallInPlace(): Boolean {
        if (com.garvimex.isWinLegacyRuntime()) {
            return resolveWinLegacyInstallDirectory() != null
        }
        return when (desktopOs) {
            DesktopOs.Windows -> cachedInstallLocation != null
            DesktopOs.MacOs -> true
            DesktopOs.Linux -> isLinuxDebInstalled()
            DesktopOs.Other -> false
        }
    }

    /**
     * On Linux this repeats the dpkg probe through canInstallInPlace, so admin rights are required
     * only when the deb package is installed.
     */
    fun requiresAdminForInstall(): Boolean =
        if (com.garvimex.isWinLegacyRuntime()) {
            false
        } else {
            when (desktopOs) {
                DesktopOs.MacOs -> true
                DesktopOs.Linux -> canInstallInPlace()
                else -> false
            }
        }

    fun openDownloadInBrowser(url: String) {
        // Returns silently when the desktop API is missing. Any error, including a malformed URL
        // rejected by the URI constructor, is only logged and never rethrown.
        if (!Desktop.isDesktopSupported()) return
        try {
            Desktop.getDesktop().browse(URI(url))
        } catch (e: Throwable) {
            AppLogger.warn("Update", "Browse failed: ${e.message}", e)
        }
    }

    /**
     * Returns true as soon as any single activity is running, with the checks short-circuiting in
     * order. A null device skips the status check, so it does not by itself block an update.
     */
    fun isUnsafeToUpdateNow(): Boolean {
        val manager = DeviceService.manager
        if (manager.online.onlineMonitoringEnabled.value) return true
        if (manager.isLoadingState.value) return true
        if (manager.instrument.sessionsLoadRunning.value) return true
        if (manager.instrument.isFullInfoReadRunning()) return true
        if (manager.instrument.configWriteInProgress.value) return true
        if (com.garvimex.device.masswrite.MassConfigWriteController.isActive()) return true
        if (manager.device?.status == DeviceStatus.ON) return true
        return false
    }

    internal fun requireIdleDevice() {
        // launchStagedInstall catches this exception type and returns it as a failure without
        // logging a warning.
        if (isUnsafeToUpdateNow()) throw UpdateDeviceBusyException()
    }

    suspend fun downloadAndApply(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        downloadAndApplyBody(manifest, onProgress)
    }

    /** Win7/8: Setup.exe or a portable ZIP (see DownloadAndApplyWinLegacy.kt). */
    internal suspend fun downloadAndApplyWinLegacy(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Fully qualified so that it calls the package-level function of the same name; an
        // unqualified call here would resolve to this member and recurse.
        com.garvimex.update.downloadAndApplyWinLegacy(manifest, onProgress)
    }

    /**
     * Nothing is downloaded here. openDownloadInBrowser swallows its own errors, so this returns
     * success whenever that call returns.
     */
    internal fun downloadAndApplyWindows(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> {
        // Windows: the download is opened in the browser.
        openDownloadInBrowser(manifest.downloadUrl)
        return Result.success(Unit)
    }

    /**
     * True only on the non-legacy Windows runtime with a registry install folder;
     * launchStagedInstall checks this again before it does anything.
     */
    fun supportsStagedInstall(): Boolean =
        !com.garvimex.isWinLegacyRuntime() && desktopOs == DesktopOs.Windows && canInstallInPlace()

    fun hasDownloadedPackage(manifest: UpdateManifest): Boolean {
        val file = stagedPackageFile(manifest)
        if (!file.isFile) return false
        // When the manifest size is unknown (0 or less), any existing file counts as downloaded.
        // Otherwise the length must match exactly, so with sizeBytes 1000 a 999-byte file returns
        // false.
        return manifest.sizeBytes <= 0L || file.length() == manifest.sizeBytes
    }

    suspend fun downloadPackage(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        downloadPackageBlock(manifest, onProgress)
    }

    suspend fun verifyPackage(manifest: UpdateManifest): Result<Unit> = withContext(Dispatchers.IO) {
        verifyPackageBlock(manifest)
    }

    fun launchStagedInstall(manifest: UpdateManifest, relaunch: Boolean): Result<Unit> = try {
        // The device is checked here and again just before the process is spawned, because its
        // state can change while the files below are being written.
        requireIdleDevice()
        check(supportsStagedInstall()) { "In-place install is not available" }
        val setup = stagedPackageFile(manifest)
        check(setup.isFile) { "Downloaded file not found" }
        val dir = updatesCacheDir()
        val installDir = resolveWindowsInstallDirectory()
        val targetExe = File(installDir, "EClerk 2.0.exe")
        // Locale.ROOT keeps the timestamp in ASCII digits, so each install gets its own log name
        // at one-second resolution.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        val logFile = File(dir, "install-$stamp.log")
        val resultFile = File(dir, "install-result.txt")
        val helper = File(dir, "eclerk-update-helper.cmd")
        // The script is stored with CRLF line endings and in US-ASCII, which is what cmd.exe reads
        // from a batch file.
        helper.writeText(
            WINDOWS_HELPER_SCRIPT.replace("\n", "\r\n"),
            Charsets.US_ASCII,
        )
        val pending = File(dir, "pending-install.properties")
        // The old result file is removed before the pending marker is written, so
        // consumePostUpdateResult cannot pair a stale result with this new install.
        resultFile.delete()
        pending.writeText(
            UpdateInstallRecord.formatPending(
                AppBuildInfo.versionBuild,
                manifest.versionSemver,
                logFile.absolutePath,
                System.currentTimeMillis(),
            ),
            Charsets.UTF_8,
        )
        val ourPid = ProcessHandle.current().pid()
        try {
            requireIdleDevice()
            // /d skips cmd AutoRun commands. The positional order after the script path (our pid,
            // setup, log, result file, target exe, relaunch flag) is the contract with
            // WINDOWS_HELPER_SCRIPT and must change together with it. Output is merged and
            // discarded, so nothing blocks on a full pipe.
            ProcessBuilder(
                "cmd.exe",
                "/d",
                "/c",
                "call",
                helper.absolutePath,
                ourPid.toString(),
                setup.absolutePath,
                logFile.absolutePath,
                resultFile.absolutePath,
                targetExe.absolutePath,
                if (relaunch) "1" else "0",
            )
                .directory(dir)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        } catch (e: Exception) {
            // If the helper never starts, the pending marker is removed so the next launch does
            // not report an install that never ran.
            pending.delete()
            throw e
        }
        AppLogger.info(
            "Update",
            "Install helper started: ${AppBuildInfo.versionBuild} → ${manifest.versionSemver}, pid=$ourPid, relaunch=$relaunch, log=${logFile.absolutePath}",
        )
        Result.success(Unit)
    } catch (e: Exception) {
        if (e !is UpdateDeviceBusyException) {
            AppLogger.warn("Update", "Install helper failed to start: ${e.message}", e)
        }
        Result.failure(e)
    }

    /**
     * Reads the install helper's pending/result markers left by a previous run and deletes them,
     * so the outcome is reported once. Returns null while an install started less than
     * 15 minutes ago has not written its result yet.
     */
    fun consumePostUpdateResult(): PostUpdateResult? {
        // Only Windows runs the helper that writes these markers.
        if (desktopOs != DesktopOs.Windows) return null
        return try {
            val dir = updatesCacheDir()
            val pending = File(dir, "pending-install.properties")
            if (!pending.isFile) return null
            val resultFile = File(dir, "install-result.txt")
            val pendingText = pending.readText(Charsets.UTF_8)
            val resultText = if (resultFile.isFile) resultFile.readText(Charsets.US_ASCII) else null
            if (resultText == null) {
                // A missing or unparsable start time becomes 0, so the elapsed time is huge and
                // the outcome is evaluated at once instead of waiting.
                val startedAtMs = UpdateInstallRecord.parseProperties(pendingText)["startedAtMs"]?.toLongOrNull() ?: 0L
                // Negative elapsed times, for example after the clock moved backwards, also fall
                // outside this range and are evaluated immediately. Only a missing result within
                // the wait window returns null and leaves both files in place.
                if (System.currentTimeMillis() - startedAtMs in 0L until HELPER_RESULT_WAIT_MS) {
                    return null
                }
            }
            val result = UpdateInstallRecord.evaluate(pendingText, resultText, AppBuildInfo.versionBuild)
            // Both markers are deleted whatever the outcome, so each result is reported only once.
            pending.delete()
            resultFile.delete()
            if (result is PostUpdateResult.Installed) {
                // After a successful install, every cached setup package is removed (keep is null)
                // and old logs are trimmed.
                cleanupStalePackages(keep = null)
            }
            AppLogger.info("Update", "Post-update result: $result")
            result
        } catch (e: Exception) {
            AppLogger.warn("Update", "Post-update result read failed: ${e.message}", e)
            null
        }
    }

    fun openInstallLog(path: String) {
        if (!Desktop.isDesktopSupported()) return
        // Falls back to opening the updates folder when the log file is gone.
        val target = File(path).takeIf { it.isFile } ?: updatesCacheDir()
        try {
            Desktop.getDesktop().open(target)
        } catch (e: Throwable) {
            AppLogger.warn("Update", "Open install log failed: ${e.message}", e)
        }
    }

    fun testManifestUrl(): String? = testManifestOverride

    internal fun stagedPackageFile(manifest: UpdateManifest): File {
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, and a
        // blank version becomes "unknown"; for example " 2.1.0+rc/1 " gives "2.1.0_rc_1". The
        // file-name prefix must stay in step with cleanupStalePackages.
        val versionTag = manifest.versionSemver.trim()
            .replace(Regex("[^0-9A-Za-z._-]"), "_")
            .ifBlank { "unknown" }
        return File(updatesCacheDir(), "EClerk-2.0-Setup-$versionTag.exe")
    }

    internal fun cleanupStalePackages(keep: File?) {
        val dir = updatesCacheDir()
        // The kept file's ".part" partner is spared as well, so an in-progress resumable download
        // survives cleanup.
        val keepNames = buildSet {
            keep?.let {
                add(it.name)
                add("${it.name}.part")
            }
        }
        // listFiles returns null for a missing folder, so there is then nothing to delete. Partial
        // ".part" downloads share the prefix and are removed too.
        dir.listFiles()?.forEach { file ->
            val isPackage = file.name.startsWith("EClerk-2.0-Setup-") || file.name.startsWith("EClerk-2.0-Setup.exe")
            if (isPackage && file.name !in keepNames) {
                file.delete()
            }
        }
        // Keep only the five newest install logs.
        val logs = dir.listFiles { file ->
            file.name.startsWith("install-") && file.name.endsWith(".log")
        }?.sortedByDescending { it.lastModified() }.orEmpty()
        // Logs are sorted newest first by modification time, so everything beyond MAX_INSTALL_LOGS
        // is the oldest.
        logs.drop(MAX_INSTALL_LOGS).forEach { it.delete() }
    }

    internal suspend fun downloadFileResumable(
        urlStr: String,
        target: File,
        expectedSize: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ) {
        // Bytes go into a ".part" sibling first and the target name appears only after a complete,
        // size-checked download.
        val partFile = File(target.parentFile, "${target.name}.part")
        var existing = if (partFile.isFile) partFile.length() else 0L
        // A partial file larger than the expected size cannot be a prefix of the package, so it is
        // discarded and the download restarts.
        if (expectedSize > 0L && existing > expectedSize) {
            partFile.delete()
            existing = 0L
        }
        // When the size is known and the partial file already has exactly that length, no request
        // is made and only the rename below runs.
        if (expectedSize <= 0L || existing < expectedSize) {
            val conn = openValidatedGet(
                UpdateManifestValidator::validateDownloadUrl,
                urlStr,
            ) {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = STAGED_READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "EClerk-2.0-Updater/2.0.4")
                if (existing > 0L) {
                    // The Range header is set inside configure, so openValidatedGet re-applies it
                    // on every redirect hop.
                    setRequestProperty("Range", "bytes=$existing-")
                }
            }
            try {
                val append = when {
                    // A 206 is accepted only if Content-Range starts exactly at our offset; "bytes
                    // 100-199/200" with 100 bytes on disk resumes, any other start fails and keeps
                    // the partial file.
                    conn.responseCode == 206 && existing > 0L -> {
                        val rangeStart = conn.getHeaderField("Content-Range")
                            ?.let { header ->
                                Regex("""bytes\s+(\d+)-""").find(header)?.groupValues?.getOrNull(1)?.toLongOrNull()
                            }
                        if (rangeStart != existing) {
                            error("Server resumed from wrong offset ($rangeStart, expected $existing)")
                        }
                        AppLogger.info("Update", "Resuming download from $existing bytes")
                        true
                    }
                    // Any other 2xx, including a server that ignored Range, restarts from zero and
                    // overwrites the partial file because append is false.
                    conn.responseCode in 200..299 -> {
                        existing = 0L
                        false
                    }
                    // 416 means the stored offset is unusable, so the partial file is dropped and
                    // the next attempt starts clean.
                    conn.responseCode == 416 -> {
                        partFile.delete()
                        error("Resume rejected by server (HTTP 416), restart the download")
                    }
                    else -> {
                        val bodyText = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                        error(formatUpdateCheckHttpError(conn.responseCode, bodyText))
                    }
                }
                val total = when {
                    expectedSize > 0L -> expectedSize
                    // A 206 Content-Length covers only the remaining bytes, so the bytes already
                    // on disk are added: 4,000,000 on disk plus 6,000,000 remaining reports
                    // 10,000,000.
                    conn.contentLengthLong > 0L -> existing + conn.contentLengthLong
                    else -> -1L
                }
                // Without a manifest size, MAX_DOWNLOAD_BYTES caps the download.
                val maxSize = if (expectedSize > 0L) expectedSize else MAX_DOWNLOAD_BYTES
                FileOutputStream(partFile, append).use { out ->
                    conn.inputStream.use { input ->
                        val buffer = ByteArray(65_536)
                        var downloaded = existing
                        onProgress(downloaded, total)
                        while (true) {
                            // Checked before each read, so cancellation ends the loop between 64
                            // KiB chunks and keeps the partial file for a later resume.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // The size check comes before the write, so the partial file never
                            // grows past maxSize.
                            if (downloaded > maxSize) {
                                error("Download exceeds expected size ($maxSize bytes)")
                            }
                            out.write(buffer, 0, read)
                            onProgress(downloaded, total)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
        }
        // Re-checks the length on disk, which also covers the path where no request was made.
        if (expectedSize > 0L && partFile.length() != expectedSize) {
            error("Download incomplete: ${partFile.length()} of $expectedSize bytes")
        }
        // The old target is deleted first because renameTo may fail when the destination exists.
        target.delete()
        if (!partFile.renameTo(target)) {
            error("Cannot move downloaded file to ${target.name}")
        }
    }

    /** Opens a GET connection, following redirects manually so every hop is validated. */
    private fun openValidatedGet(
        validate: (String) -> URI,
        startUrl: String,
        configure: HttpURLConnection.() -> Unit,
    ): HttpURLConnection {
        var currentUrl = startUrl
        // At most six requests, the first URL plus five redirects, before giving up.
        repeat(6) {
            // Every hop is validated before a connection is opened, so a redirect cannot lead to a
            // URL the validator rejects.
            validate(currentUrl)
            val url = URL(currentUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                configure()
            }
            var code: Int
            // Reading responseCode performs the request; on failure the connection is closed
            // before the error is rethrown.
            try {
                code = conn.responseCode
            } catch (e: Exception) {
                conn.disconnect()
                throw e
            }
            if (!UpdateManifestValidator.isRedirectCode(code)) {
                // The returned connection is still open, and the caller must disconnect it.
                return conn
            }
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            // The validator is passed in so the resolved Location is checked with the same rules
            // as the starting URL.
            currentUrl = UpdateManifestValidator.resolveRedirect(currentUrl, location, validate)
            AppLogger.info("Update", "Redirect $code → $currentUrl")
        }
        error("Too many redirects from $startUrl")
    }

    private fun httpGet(urlStr: String): String {
        val conn = openValidatedGet(UpdateManifestValidator::validateManifestUrl, urlStr) {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "EClerk-2.0-Updater/2.0.4")
        }
        try {
            val code = conn.responseCode
            // The error stream is read as well, so an HTTP error message can include the server's
            // text; a null stream yields an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
                ?.trimStart('\uFEFF')
                .orEmpty()
            if (code !in 200..299) {
                error(formatUpdateCheckHttpError(code, text))
            }
            return text
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Unlike downloadFileResumable, this overwrites the target in one pass, sends no Range, does
     * not check for cancellation and reports progress only after each chunk arrives.
     */
    internal fun downloadFile(
        url: String,
        target: File,
        expectedSize: Long,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ) {
        val conn = openValidatedGet(UpdateManifestValidator::validateDownloadUrl, url) {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = DOWNLOAD_READ_TIMEOUT_MS
            setRequestProperty("User-Agent", "EClerk-2.0-Updater/2.0.4")
        }
        try {
            if (conn.responseCode !in 200..299) {
                error(formatUpdateCheckHttpError(conn.responseCode, conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()))
            }
            val total = when {
                expectedSize > 0L -> expectedSize
                conn.contentLengthLong > 0L -> conn.contentLengthLong
                else -> -1L
            }
            val maxSize = if (expectedSize > 0L) expectedSize else MAX_DOWNLOAD_BYTES
            FileOutputStream(target).use { out ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(65_536)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        if (downloaded > maxSize) {
                            error("Download exceeds expected size ($maxSize bytes)")
                        }
                        out.write(buffer, 0, read)
                        onProgress(downloaded, total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    internal fun verifySha256(file: File, expectedHex: String) {
        val expected = expectedHex.trim().lowercase(Locale.ROOT)
        // A SHA-256 digest is 32 bytes, which is 64 hex characters; the value is trimmed and
        // lowercased first so uppercase input matches.
        require(expected.length == 64) { "Invalid sha256 in manifest" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is formatted as two lowercase hex digits, matching the normalized expected
        // value.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        check(actual == expected) { "SHA-256 mismatch" }
    }

    internal fun updatesCacheDir(): File {
        // The path is only computed, never created here.
        cacheDirOverrideForTests?.let { return it }
        // A blank user.home falls back to the working directory.
        val home = System.getProperty("user.home").orEmpty().ifBlank { "." }
        return when (desktopOs) {
            DesktopOs.MacOs ->
                File(home, "Library/Application Support/EClerk 2.0/updates")
            DesktopOs.Linux ->
                File(home, ".local/share/EClerk 2.0/updates")
            else -> {
                // Windows and any other OS use LOCALAPPDATA, or the home folder when it is unset.
                val base = System.getenv("LOCALAPPDATA").orEmpty().ifBlank { home }
                File(base, "EClerk 2.0${File.separator}updates")
            }
        }
    }

    private fun readInstallLocationFromRegistry(
        uninstallKey: String =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{C3D59B1E-8F4A-4E2C-9B7A-1D0F5E4C3B2A}_is1",
    ): String? {
        val proc = ProcessBuilder(
            "reg", "query", uninstallKey, "/v", "InstallLocation",
        ).redirectErrorStream(true).start()
        // The output is read fully before waitFor, so the child cannot block on a full pipe.
        val output = proc.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        proc.waitFor()
        if (proc.exitValue() != 0) return null
        val line = output.lineSequence().firstOrNull { it.contains("InstallLocation", ignoreCase = true) }
            ?: return null
        // Takes the text after the value type from the first matching line, so a line ending in
        // "REG_SZ    C:\Apps\X\" yields "C:\Apps\X" once the trailing separators are trimmed.
        val value = line.substringAfter("REG_SZ").trim()
        // A path that no longer exists as a directory is treated as not installed.
        return value.takeIf { it.isNotBlank() && File(it).isDirectory }
            ?.trimEnd('\\', '/')
    }

    private fun resolveWindowsInstallDirectory(): File =
        cachedInstallLocation?.let(::File)
            ?: File(System.getProperty("user.home"), "EClerk 2.0")

    internal fun resolveWinLegacyInstallDirectory(): File? {
        // The legacy installer has its own uninstall key; without it the portable layout detection
        // is tried.
        readInstallLocationFromRegistry(
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{8F2A61C0-4D7B-4E19-9A53-2C6E0B1D7F44}_is1",
        )?.let { return File(it) }
        return resolveWinLegacyPortableRoot()
    }

    /**
     * Однопакетный installer winlegacy — тихое обновление с перезапуском приложения.
     */
    internal fun launchSilentWinLegacyUpgrade(setupFile: File, installDir: File) {
        // Percent signs are doubled because cmd expands %...% inside batch files. chcp 65001
        // switches the console to UTF-8 so non-ASCII paths in this UTF-8 script are read
        // correctly.
        val launcherVbs = File(installDir, "EClerk 2.0.vbs")
        val startCmd = launcherVbs.absolutePath.replace("%", "%%")
        // The millisecond suffix keeps successive scripts from overwriting each other, and the
        // working directory is used when TEMP is unset.
        val bat = File(System.getenv("TEMP") ?: ".", "eclerk-winlegacy-update-${System.currentTimeMillis()}.bat")
        bat.writeText(
            """
            @echo off
            chcp 65001 >nul
            "${setupFile.absolutePath.replace("%", "%%")}" /VERYSILENT /SUPPRESSMSGBOXES /CLOSEAPPLICATIONS /NORESTART /DIR="${installDir.absolutePath.replace("%", "%%")}"
            if errorlevel 1 exit /b 1
            start "" "$startCmd"
            """.trimIndent() + "\r\n",
            Charsets.UTF_8,
        )
        // Neither this process nor the exit code of setup is awaited. The script returns without
        // relaunching when setup ends with errorlevel 1 or higher.
        ProcessBuilder("cmd.exe", "/c", bat.absolutePath)
            .directory(bat.parentFile)
            .start()
        AppLogger.info("Update", "Launched silent winlegacy Setup: ${setupFile.name}")
    }

    internal fun artifactFileName(downloadUrl: String, fallback: String): String =
        runCatching { URI(downloadUrl.trim()).path?.substringAfterLast('/') }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: fallback

    private fun resolveWinLegacyPortableRoot(): File? {
        val candidates = mutableListOf<File>()
        // Finds the folder of the running jar, if the code source is a file; any URI or security
        // error is ignored.
        runCatching {
            val location = AppUpdate::class.java.protectionDomain?.codeSource?.location
            if (location != null) {
                val jar = File(location.toURI())
                if (jar.isFile) jar.parentFile?.let { candidates.add(it) }
            }
        }
        System.getProperty("user.dir")?.takeIf { it.isNotBlank() }
            ?.let { candidates.add(File(it)) }
        // The jar folder is tried before the working directory, each by itself and then its
        // parent, and the first match wins.
        for (dir in candidates) {
            if (looksLikeWinLegacyPortable(dir)) return dir
            dir.parentFile?.let { parent ->
                if (looksLikeWinLegacyPortable(parent)) return parent
            }
        }
        return null
    }

    private fun looksLikeWinLegacyPortable(dir: File): Boolean {
        if (!dir.isDirectory) return false
        // The jar folder must contain a jar, plus either a bundled runtime or a launcher batch
        // file whose name contains the app name.
        val hasJar = File(dir, "EClerk.jar").isFile ||
            dir.listFiles()?.any { it.isFile && it.name.endsWith(".jar", ignoreCase = true) } == true
        val hasJre = File(dir, "runtime${File.separator}jre").isDirectory ||
            File(dir, "runtime${File.separator}jre${File.separator}bin${File.separator}java.exe").isFile
        val hasBat = dir.listFiles()?.any {
            it.isFile && it.name.endsWith(".bat", ignoreCase = true) && it.name.contains("EClerk", ignoreCase = true)
        } == true
        return hasJar && (hasJre || hasBat)
    }

    internal fun findWinLegacyPayloadRoot(extracted: File): File? {
        if (looksLikeWinLegacyPortable(extracted)) return extracted
        val children = extracted.listFiles()?.filter { it.isDirectory }.orEmpty()
        // listFiles order depends on the file system, so the fallback to the first child folder is
        // not deterministic when several exist.
        return children.firstOrNull { looksLikeWinLegacyPortable(it) } ?: children.firstOrNull()
    }

    internal fun launchWinLegacyPortableUpgrade(payloadRoot: File, installDir: File) {
        val bat = File(System.getenv("TEMP") ?: ".", "eclerk-winlegacy-update-${System.currentTimeMillis()}.bat")
        val srcEsc = payloadRoot.absolutePath.replace("%", "%%")
        val dstEsc = installDir.absolutePath.replace("%", "%%")
        val launcher = installDir.listFiles()?.firstOrNull {
            it.isFile && it.name.equals("EClerk 2.0.bat", ignoreCase = true)
        } ?: File(installDir, "EClerk 2.0.bat")
        val launcherEsc = launcher.absolutePath.replace("%", "%%")
        // ping with four echoes pauses about three seconds before copying. xcopy copies subfolders
        // including empty ones (/E), overwrites without prompting (/Y), treats the target as a
        // folder (/I) and runs quietly (/Q); a copy failure exits before the launcher starts.
        bat.writeText(
            """
            @echo off
            setlocal
            ping 127.0.0.1 -n 4 >nul
            xcopy /E /Y /I /Q "$srcEsc\*" "$dstEsc\"
            if errorlevel 1 exit /b 1
            start "" "$launcherEsc"
            endlocal
            """.trimIndent() + "\r\n",
            Charsets.UTF_8,
        )
        ProcessBuilder("cmd.exe", "/c", bat.absolutePath)
            .directory(bat.parentFile)
            .start()
        AppLogger.info("Update", "Launched winlegacy portable upgrade -> ${installDir.absolutePath}")
    }

    private fun isMacAppInstalled(): Boolean =
        File("/Applications", "EClerk 2.0.app").isDirectory

    internal fun clearMacQuarantine(file: File) {
        runCatching {
            // Clears every extended attribute recursively and waits for it to finish; any failure
            // is ignored so the install still proceeds.
            ProcessBuilder("/usr/bin/xattr", "-cr", file.absolutePath)
                .redirectErrorStream(true)
                .start()
                .waitFor()
        }
    }

    internal fun launchMacPkgUpgrade(pkgFile: File) {
        clearMacQuarantine(pkgFile)
        // The package path travels as argv and is shell-quoted with quoted form of, so it is never
        // spliced into the script text. The installer runs against the root volume behind an admin
        // prompt and is not awaited.
        ProcessBuilder(
            "/usr/bin/osascript",
            "-e",
            "on run argv",
            "-e",
            "do shell script \"installer -pkg \" & quoted form of (item 1 of argv) & \" -target /\" " +
                "with administrator privileges",
            "-e",
            "end run",
            pkgFile.absolutePath,
        ).start()
        AppLogger.info("Update", "Launched macOS pkg installer: ${pkgFile.name}")
    }

    private fun isLinuxDebInstalled(): Boolean {
        val proc = try {
            ProcessBuilder("dpkg", "-s", "eclerk-2.0")
                .redirectErrorStream(true)
                .start()
        } catch (_: IOException) {
            // A missing dpkg means the deb package is treated as not installed.
            return false
        }
        proc.waitFor()
        // dpkg -s exits with 0 only when it knows the package.
        return proc.exitValue() == 0
    }

    internal fun launchLinuxDebUpgrade(debFile: File) {
        // ${'$'}1 emits a literal $1, the deb path passed as the first argument. pkexec is tried
        // first, then gksudo, then xdg-open, which hands the package to the desktop's handler;
        // exec replaces the shell with the first tool found.
        val script = """
            #!/bin/sh
            set -e
            if command -v pkexec >/dev/null 2>&1; then
              exec pkexec dpkg -i "${'$'}1"
            fi
            if command -v gksudo >/dev/null 2>&1; then
              exec gksudo dpkg -i "${'$'}1"
            fi
            if command -v xdg-open >/dev/null 2>&1; then
              exec xdg-open "${'$'}1"
            fi
            echo "No privilege helper (pkexec) found" >&2
            exit 1
        """.trimIndent() + "\n"
        val sh = File(debFile.parentFile, "eclerk-update-${System.currentTimeMillis()}.sh")
        sh.writeText(script)
        sh.setExecutable(true)
        // The script is started and not awaited, so its exit status is never seen here.
        ProcessBuilder("/bin/sh", sh.absolutePath, debFile.absolutePath).start()
        AppLogger.info("Update", "Launched Linux deb upgrade: ${debFile.name}")
    }

    private fun fetchUpdateManifest(): UpdateManifest {
        // The test override replaces the whole list with one URL; otherwise the runtime decides
        // whether the legacy or the platform URL list is used.
        val urls = testManifestOverride?.let { listOf(it) }
            ?: run {
                if (com.garvimex.isWinLegacyRuntime()) {
                    manifestUrlsForWinLegacy("https://updates.example/eclerk-20/update/update-winlegacy.json")
                } else {
                    manifestUrlsForPlatform(desktopOs, AppBuildInfo.updateManifestUrlForCurrentPlatform())
                }
            }
        var lastError: Exception? = null
        urls.forEachIndexed { index, url ->
            try {
                UpdateManifestValidator.validateManifestUrl(url)
                val body = httpGet(url)
                val manifest = parseManifestBody(body)
                if (index > 0) {
                    AppLogger.info("Update", "Manifest loaded via fallback: $url")
                }
                return manifest
            } catch (e: Exception) {
                lastError = e
                // Moves to the next URL only when one remains and the error message qualifies;
                // otherwise the error is rethrown at once, so the last URL's failure always
                // propagates.
                if (index < urls.lastIndex && shouldTryNextManifestUrlAfterFailure(e.message)) {
                    AppLogger.info("Update", "Manifest failed ($url): ${e.message}; trying fallback")
                } else {
                    throw e
                }
            }
        }
        // Reached only with an empty URL list, since every failure on the last URL is rethrown
        // inside the loop.
        throw lastError ?: IllegalStateException("No manifest URL configured")
    }

    private fun parseManifestBody(body: String): UpdateManifest {
        // The legacy runtime, Windows and other systems read the flat format. macOS and Linux read
        // the platform format and convert it for that OS. This must follow the same OS choice that
        // fetchUpdateManifest used to pick the URL.
        if (com.garvimex.isWinLegacyRuntime()) {
            return json.decodeFromString<UpdateManifest>(body)
        }
        return when (desktopOs) {
            DesktopOs.Windows ->
                json.decodeFromString<UpdateManifest>(body)
            DesktopOs.MacOs ->
                json.decodeFromString<PlatformUpdateManifest>(body).toUpdateManifest(DesktopOs.MacOs)
            DesktopOs.Linux ->
                json.decodeFromString<PlatformUpdateManifest>(body).toUpdateManifest(DesktopOs.Linux)
            DesktopOs.Other ->
                json.decodeFromString<UpdateManifest>(body)
        }
    }

    /**
     * Same IO-dispatcher wrapper pattern as downloadAndApply, for the macOS path.
     */
    internal suspend fun downloadAndApplyMacOs(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        downloadAndApplyMacOsBody(manifest, onProgress)
    }

    /**
     * Same IO-dispatcher wrapper pattern as downloadAndApply, for the Linux path.
     */
    internal suspend fun downloadAndApplyLinux(
        manifest: UpdateManifest,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        downloadAndApplyLinuxBody(manifest, onProgress)
    }
}
