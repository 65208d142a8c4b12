/*
 * Runs the in-app update lifecycle as one state machine in a singleton: Idle, Downloading,
 * Verifying, Ready, Installing or Failed, published through `state`, together with an
 * install-on-exit flag and a banner-hidden flag. `startDownload` launches a coroutine that
 * downloads when needed, verifies, and ends in Ready or Failed. From Ready, `installNow` or
 * `beginExitWithPendingInstall` move the state to Installing through `beginStagedInstall`, which
 * launches the install helper after a delay and exits the application on success. `onAppExit`
 * launches the helper directly when install on exit is pending. The `job` field holds the most
 * recent download or install coroutine.
 */
package com.garvimex.update

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.logging.AppLogger
import com.garvimex.theme.ActionToastController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Application-level controller for in-app update lifecycle: background download and
 * verification, then a staged install either right away or on exit once the user has
 * enabled "Install on exit".
 */
object UpdateFlowController {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope, so later
     * downloads can still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Assigned by both `startDownload` and `beginStagedInstall`; `cancelDownload` and
     * `resetForTests` cancel whatever it currently holds.
     */
    private var job: Job? = null

    private val _state = MutableStateFlow<UpdateFlowState>(UpdateFlowState.Idle)
    val state: StateFlow<UpdateFlowState> = _state.asStateFlow()

    fun isAvailable(): Boolean = AppUpdate.supportsStagedInstall()

    private val _installOnExit = MutableStateFlow(false)
    val installOnExit: StateFlow<Boolean> = _installOnExit.asStateFlow()

    /** True while the user has hidden the persistent update banner. */
    private val _bannerHidden = MutableStateFlow(false)
    val bannerHidden: StateFlow<Boolean> = _bannerHidden.asStateFlow()

    /** Set once the staged install helper has been launched. */
    @Volatile
    var helperLaunched: Boolean = false
        private set

    /** Test-only override for starting the detached install helper. */
    @Volatile
    internal var launchStagedInstallForTests: ((UpdateManifest, Boolean) -> Result<Unit>)? = null

    /**
     * Minimum gap between Downloading emissions, so progress callbacks do not flood collectors of
     * `state`.
     */
    private const val PROGRESS_EMIT_INTERVAL_MS = 200L

    fun startDownload(manifest: UpdateManifest) {
        val current = _state.value
        // While a download, verification or install is running, or the same release is already
        // Ready, the call only shows the banner again and starts nothing. A Ready state for a
        // different release falls through to a new download.
        when (current) {
            is UpdateFlowState.Downloading,
            is UpdateFlowState.Verifying,
            is UpdateFlowState.Installing -> {
                _bannerHidden.value = false
                return
            }
            is UpdateFlowState.Ready -> {
                if (current.manifest.sameRelease(manifest)) {
                    _bannerHidden.value = false
                    return
                }
            }
            else -> Unit
        }
        _bannerHidden.value = false
        // The install-on-exit choice survives only when retrying the same release after a failure.
        // For example, Failed for 1.2.0 followed by startDownload(1.2.0) keeps the flag, and any
        // other transition clears it.
        if (current !is UpdateFlowState.Failed || !current.manifest.sameRelease(manifest)) {
            _installOnExit.value = false
        }
        val previous = job
        job = scope.launch {
            // The new coroutine waits for the previous one to finish cancelling, so two
            // `runDownload` calls never write `state` at the same time.
            previous?.cancelAndJoin()
            runDownload(manifest)
        }
    }

    /**
     * Resume a package that was already downloaded (e.g. in a previous session)
     * when no update state exists yet.
     */
    fun restoreIfDownloaded(manifest: UpdateManifest) {
        if (!isAvailable()) return
        // Works only from Idle, so a download, a Ready package or a Failed state from this session
        // is never overwritten.
        if (_state.value !is UpdateFlowState.Idle) return
        if (!AppUpdate.hasDownloadedPackage(manifest)) return
        startDownload(manifest)
    }

    fun cancelDownload() {
        val current = _state.value
        // Ready, Installing, Failed and Idle are left unchanged. The state becomes Idle at once,
        // without waiting for the cancelled job to finish.
        if (current !is UpdateFlowState.Downloading && current !is UpdateFlowState.Verifying) return
        job?.cancel()
        _state.value = UpdateFlowState.Idle
        _installOnExit.value = false
    }

    fun dismissFailure() {
        if (_state.value !is UpdateFlowState.Failed) return
        _installOnExit.value = false
        _state.value = UpdateFlowState.Idle
    }

    fun hideBanner() {
        _bannerHidden.value = true
    }

    fun setInstallOnExit(enabled: Boolean) {
        if (_state.value !is UpdateFlowState.Ready) return
        _installOnExit.value = enabled
        AppLogger.info("Update", "Install on exit: $enabled")
    }

    /** Schedule install when the user exits normally. */
    fun scheduleInstallOnExit(): Boolean {
        // Returns false, with no side effects, unless a package is Ready.
        val ready = _state.value as? UpdateFlowState.Ready ?: return false
        _installOnExit.value = true
        _bannerHidden.value = true
        UpdateUiCoordinator.dismissUpdateDialog()
        ActionToastController.show(I18n.deviceString(TrKey.UPDATE_FLOW_INSTALL_ON_EXIT_TOAST))
        AppLogger.info("Update", "Install on exit scheduled: ${ready.manifest.versionSemver}")
        return true
    }

    /**
     * Enter Installing state; after a short delay the staged helper is launched and the
     * application exits.
     */
    fun installNow(): InstallNowOutcome {
        val ready = _state.value as? UpdateFlowState.Ready ?: return InstallNowOutcome.NotReady
        // The busy check runs here and again after the delay in `beginStagedInstall`.
        if (AppUpdate.isUnsafeToUpdateNow()) {
            showDeviceBusy()
            return InstallNowOutcome.Busy
        }
        // NotReady here means the compare-and-set lost: the state had already moved away from this
        // Ready value.
        return if (beginStagedInstall(ready)) InstallNowOutcome.Started else InstallNowOutcome.NotReady
    }

    /**
     * Handles a pending install on exit: transitions Ready → Installing and launches the
     * helper on the main thread.
     * @return true if an install is in progress or pending, false if install on exit is not enabled.
     */
    fun beginExitWithPendingInstall(): Boolean {
        val current = _state.value
        // An install already under way returns true, so the exit waits for it.
        if (current is UpdateFlowState.Installing) return true
        if (!_installOnExit.value) return false
        _bannerHidden.value = false
        // When install on exit is set but the state is not Ready, for example still downloading,
        // this returns true without starting anything.
        val ready = current as? UpdateFlowState.Ready ?: return true
        if (AppUpdate.isUnsafeToUpdateNow()) {
            showDeviceBusy()
            return true
        }
        beginStagedInstall(ready)
        return true
    }

    /** Launches the staged install helper on exit if install-on-exit is pending. */
    fun onAppExit() {
        // Prevents launching the helper a second time after `beginStagedInstall` or an earlier
        // call has already launched it.
        if (helperLaunched) return
        val ready = _state.value as? UpdateFlowState.Ready ?: return
        if (!_installOnExit.value) return
        // Unlike `beginStagedInstall`, this has no delay, no busy check, no test hook and no state
        // change. `helperLaunched` is set only on success.
        val result = AppUpdate.launchStagedInstall(ready.manifest, relaunch = true)
        if (result.isSuccess) helperLaunched = true
    }

    private fun showDeviceBusy() {
        _bannerHidden.value = false
        ActionToastController.show(I18n.deviceString(TrKey.UPDATE_UNSAFE_BUSY))
    }

    private fun beginStagedInstall(ready: UpdateFlowState.Ready): Boolean {
        val manifest = ready.manifest
        // Only the caller whose compare-and-set moves the state from this Ready value to
        // Installing goes on to start the install, so concurrent callers cannot launch two
        // helpers.
        if (!_state.compareAndSet(ready, UpdateFlowState.Installing(manifest))) return false
        _bannerHidden.value = false
        job = scope.launch(Dispatchers.Main) {
            // Waits 1.5 s, then checks again whether the device is busy, because it may have
            // become busy during the delay.
            delay(1500L)
            val launched = if (AppUpdate.isUnsafeToUpdateNow()) {
                Result.failure<Unit>(UpdateDeviceBusyException())
            } else {
                launchStagedInstall(manifest, relaunch = true)
            }
            launched.fold(
                onSuccess = {
                    helperLaunched = true
                    _installOnExit.value = false
                    exitApplicationForUpdate()
                },
                onFailure = { error ->
                    if (error is UpdateDeviceBusyException) {
                        // A busy device restores the same Ready state so the install can be
                        // retried. Any other launch error becomes Failed at the Launch stage.
                        _state.value = ready
                        showDeviceBusy()
                    } else {
                        _state.value = UpdateFlowState.Failed(
                            manifest,
                            UpdateFailureStage.Launch,
                            error.message ?: error::class.simpleName.orEmpty(),
                        )
                    }
                },
            )
        }
        return true
    }

    /**
     * When the test hook is set, it replaces the real helper launch.
     */
    private fun launchStagedInstall(
        manifest: UpdateManifest,
        relaunch: Boolean,
    ): Result<Unit> =
        launchStagedInstallForTests?.invoke(manifest, relaunch)
            ?: AppUpdate.launchStagedInstall(manifest, relaunch = relaunch)

    /**
     * When a package for this manifest already exists, the download is skipped but the package is
     * still verified, which is how `restoreIfDownloaded` resumes.
     */
    private suspend fun runDownload(manifest: UpdateManifest) {
        try {
            if (!AppUpdate.hasDownloadedPackage(manifest)) {
                AppLogger.info("Update", "Background download started: ${manifest.versionSemver}")
                val speedMeter = SpeedMeter()
                _state.value = UpdateFlowState.Downloading(
                    manifest = manifest,
                    downloadedBytes = 0L,
                    totalBytes = manifest.sizeBytes,
                    bytesPerSecond = 0L,
                )
                // Starting at 0 means the first progress callback always emits.
                var lastEmitMs = 0L
                // The callback checks this Job so that it stops emitting after cancellation. With
                // no Job in the context, `self` is null and every callback is processed.
                val self = currentCoroutineContext()[Job]
                val progress = { bytesRead: Long, total: Long ->
                    if (self == null || self.isActive) {
                        val now = System.currentTimeMillis()
                        val speed = speedMeter.sample(bytesRead, nowMs = now)
                        // With callbacks every 100 ms, roughly every other one emits. The callback
                        // where bytesRead reaches a positive total always emits, so the final byte
                        // count is published. A total of 0 or less turns off that final check.
                        if (now - lastEmitMs >= PROGRESS_EMIT_INTERVAL_MS ||
                            (total > 0L && bytesRead >= total)
                        ) {
                            lastEmitMs = now
                            _state.value = UpdateFlowState.Downloading(
                                manifest = manifest,
                                downloadedBytes = bytesRead,
                                totalBytes = total,
                                bytesPerSecond = speed,
                            )
                        }
                    }
                }
                // A download error records Failed at the Download stage and returns without
                // verifying.
                AppUpdate.downloadPackage(manifest, onProgress = progress).getOrElse { error ->
                    _state.value = UpdateFlowState.Failed(
                        manifest,
                        UpdateFailureStage.Download,
                        error.message ?: error::class.simpleName.orEmpty(),
                    )
                    return
                }
            }
            _state.value = UpdateFlowState.Verifying(manifest)
            AppUpdate.verifyPackage(manifest).getOrElse { error ->
                _state.value = UpdateFlowState.Failed(
                    manifest,
                    UpdateFailureStage.Verify,
                    error.message ?: error::class.simpleName.orEmpty(),
                )
                return
            }
            AppLogger.info("Update", "Ready to install: ${manifest.versionSemver}")
            _bannerHidden.value = false
            _state.value = UpdateFlowState.Ready(manifest)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not recorded as a Failed state.
            throw e
        } catch (e: Exception) {
            AppLogger.warn("Update", "Background update failed: ${e.message}", e)
            _state.value = UpdateFlowState.Failed(
                manifest,
                UpdateFailureStage.Download,
                e.message ?: e::class.simpleName.orEmpty(),
            )
        }
    }

    /** Internal: reset for tests. */
    internal fun resetForTests() {
        // Cancels the current job and restores every field, including the test hook, to its
        // initial value.
        job?.cancel()
        job = null
        _state.value = UpdateFlowState.Idle
        _installOnExit.value = false
        _bannerHidden.value = false
        helperLaunched = false
        launchStagedInstallForTests = null
    }
}

/**
 * Один и тот же релиз (версия + sha256); значения сравниваются без пробелов по краям,
 * sha сравнивается без учёта регистра.
 */
fun UpdateManifest.sameRelease(other: UpdateManifest): Boolean =
    versionSemver.trim() == other.versionSemver.trim() &&
        sha256.trim().equals(other.sha256.trim(), ignoreCase = true)
