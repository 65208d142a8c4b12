/*
 * Drives an app-wide update through download, verification and staged install, publishing each
 * step as a state flow for the UI to observe. startDownload runs runDownload on a private scope,
 * first cancelling and awaiting any earlier run, and runDownload moves the state from Downloading
 * to Verifying to Ready, or to Failed. From Ready, installNow sets Installing, launches the helper
 * and exits after a pause, while scheduleInstallOnExit leaves the launch to
 * beginExitWithPendingInstall or onAppExit. The install-on-exit and banner-hidden flags are
 * separate flows that a new download clears, and helperLaunched stops the exit paths from
 * launching the helper again.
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-scoped update download → verify → optional staged install flow.
 */
object UpdateFlowController {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later downloads and
     * installs can still launch here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds only the latest download coroutine; the install coroutine started in
     * beginStagedInstall is not stored here, so cancelDownload cannot stop it.
     */
    private var job: Job? = null

    private val _state = MutableStateFlow<UpdateFlowState>(UpdateFlowState.Idle)
    val state: StateFlow<UpdateFlowState> = _state.asStateFlow()

    private val _installOnExit = MutableStateFlow(false)
    val installOnExit: StateFlow<Boolean> = _installOnExit.asStateFlow()

    /**
     * Records only that the user hid the banner; starting a download, starting an install and
     * reaching Ready all set it back to false.
     */
    private val _bannerHidden = MutableStateFlow(false)
    val bannerHidden: StateFlow<Boolean> = _bannerHidden.asStateFlow()

    /**
     * Volatile because the install coroutine writes it on a Default thread while the exit paths
     * may read it from another thread.
     */
    @Volatile
    var helperLaunched: Boolean = false
        private set

    fun isAvailable(): Boolean = AppUpdate.supportsStagedInstall()

    fun startDownload(manifest: UpdateManifest) {
        // A repeat request while work is in progress, or while Ready holds the same release, only
        // re-shows the banner; Idle, Failed, or Ready for a different release fall through to a
        // fresh download.
        when (val current = _state.value) {
            is UpdateFlowState.Downloading,
            is UpdateFlowState.Verifying,
            is UpdateFlowState.Installing,
            -> {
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
        _installOnExit.value = false
        // The old job is captured before job is replaced so the new coroutine can cancel it and
        // wait for it to finish before it writes any state.
        val previous = job
        job = scope.launch {
            previous?.cancelAndJoin()
            runDownload(manifest)
        }
    }

    /** Resumes the flow when a downloaded package already exists on disk. */
    fun restoreIfDownloaded(manifest: UpdateManifest) {
        // Acts only when staged install is supported and nothing is in progress; runDownload then
        // finds the package on disk and skips straight to verification.
        if (!isAvailable()) return
        if (_state.value !is UpdateFlowState.Idle) return
        if (!AppUpdate.hasDownloadedPackage(manifest)) return
        startDownload(manifest)
    }

    fun cancelDownload() {
        val current = _state.value
        if (current !is UpdateFlowState.Downloading && current !is UpdateFlowState.Verifying) {
            return
        }
        // Idle is set at once without waiting for cancellation; runDownload rethrows cancellation,
        // so it does not then overwrite Idle with Failed.
        job?.cancel()
        _state.value = UpdateFlowState.Idle
        _installOnExit.value = false
    }

    fun dismissFailure() {
        if (_state.value is UpdateFlowState.Failed) {
            _state.value = UpdateFlowState.Idle
        }
    }

    fun hideBanner() {
        _bannerHidden.value = true
    }

    fun setInstallOnExit(enabled: Boolean) {
        val ready = _state.value
        // Ignored unless Ready, so toggling during Downloading or Verifying leaves the flag false.
        if (ready !is UpdateFlowState.Ready) return
        _installOnExit.value = enabled
        AppLogger.info("Update", "Install on exit: $enabled")
    }

    fun scheduleInstallOnExit(): Boolean {
        // Returns false outside Ready; otherwise it marks the install, hides the banner, closes
        // the dialog and shows a toast.
        val ready = _state.value as? UpdateFlowState.Ready ?: return false
        _installOnExit.value = true
        _bannerHidden.value = true
        UpdateUiCoordinator.dismissUpdateDialog()
        ActionToastController.show(
            I18n.deviceString(TrKey.UPDATE_FLOW_INSTALL_ON_EXIT_TOAST),
        )
        AppLogger.info("Update", "Install on exit scheduled: ${ready.manifest.versionSemver}")
        return true
    }

    /**
     * Starts the staged install immediately, or reports why it cannot be started now.
     */
    fun installNow(): InstallNowOutcome {
        val ready = _state.value as? UpdateFlowState.Ready ?: return InstallNowOutcome.NotReady
        // The checks run in order: NotReady first, then Busy when AppUpdate reports an unsafe
        // moment, and only then is the exit flag cleared so the exit path does not launch a second
        // helper.
        if (AppUpdate.isUnsafeToUpdateNow()) {
            return InstallNowOutcome.Busy
        }
        _installOnExit.value = false
        beginStagedInstall(ready.manifest, relaunch = true)
        return InstallNowOutcome.Started
    }

    /**
     * Returns true when a pending install-on-exit was started.
     */
    fun beginExitWithPendingInstall(): Boolean {
        // After installNow's helper has started, an exit reaches here with helperLaunched already
        // true and starts nothing more.
        if (helperLaunched) return false
        val ready = _state.value as? UpdateFlowState.Ready ?: return false
        if (!_installOnExit.value) return false
        beginStagedInstall(ready.manifest, relaunch = true)
        return true
    }

    /** Launches the staged install helper on exit if install-on-exit is pending. */
    fun onAppExit() {
        if (helperLaunched) return
        val ready = _state.value as? UpdateFlowState.Ready ?: return
        if (!_installOnExit.value) return
        // Runs on the caller's thread and leaves the state unchanged; helperLaunched is set only
        // on success, so a failed launch may be retried by a later call.
        val result = AppUpdate.launchStagedInstall(ready.manifest, relaunch = true)
        if (result.isSuccess) helperLaunched = true
    }

    private fun beginStagedInstall(manifest: UpdateManifest, relaunch: Boolean) {
        // Installing is set before the launch so that, meanwhile, startDownload treats the flow as
        // busy and installNow returns NotReady.
        _state.value = UpdateFlowState.Installing(manifest)
        _bannerHidden.value = false
        scope.launch {
            val launched = withContext(Dispatchers.Default) {
                AppUpdate.launchStagedInstall(manifest, relaunch)
            }
            // A launch error becomes Failed at the Launch stage; without a message, the
            // exception's simple class name is used, or an empty string.
            launched.exceptionOrNull()?.let { e ->
                _state.value = UpdateFlowState.Failed(
                    manifest = manifest,
                    stage = UpdateFailureStage.Launch,
                    message = e.message ?: e::class.simpleName.orEmpty(),
                )
                return@launch
            }
            // Set before the 1500 ms pause so an exit path triggered during the wait does not
            // launch the helper again.
            helperLaunched = true
            delay(1500)
            withContext(Dispatchers.Main) {
                exitApplicationForUpdate()
            }
        }
    }

    private suspend fun runDownload(manifest: UpdateManifest) {
        try {
            // An already downloaded package goes straight to verification.
            if (!AppUpdate.hasDownloadedPackage(manifest)) {
                AppLogger.info("Update", "Background download started: ${manifest.versionSemver}")
                val speedMeter = SpeedMeter()
                val totalBytes = manifest.sizeBytes
                _state.value = UpdateFlowState.Downloading(
                    manifest = manifest,
                    bytesDownloaded = 0L,
                    totalBytes = totalBytes,
                    speedBytesPerSec = 0L,
                )
                // Throttle UI emissions: at most one per PROGRESS_EMIT_INTERVAL_MS, plus the final chunk.
                var lastEmitMs = 0L
                // The progress callback checks this Job and drops late updates once cancelled, so
                // a callback after cancelDownload cannot put Downloading back over Idle.
                val self = currentCoroutineContext()[Job]
                val result = AppUpdate.downloadPackage(manifest) { got, total ->
                    if (self != null && !self.isActive) return@downloadPackage
                    val now = System.currentTimeMillis()
                    // Every callback feeds the meter, even ones not emitted, so the speed reflects
                    // all chunks.
                    val speed = speedMeter.sample(got, now)
                    // lastEmitMs starts at 0, so the first callback always emits; with callbacks
                    // at t, t+50, t+120 and t+210 ms, only t and t+210 emit, plus the last chunk
                    // when total is known.
                    if (now - lastEmitMs >= PROGRESS_EMIT_INTERVAL_MS || (total > 0L && got >= total)) {
                        lastEmitMs = now
                        _state.value = UpdateFlowState.Downloading(
                            manifest = manifest,
                            bytesDownloaded = got,
                            totalBytes = total,
                            speedBytesPerSec = speed,
                        )
                    }
                }
                // A download error becomes Failed at the Download stage and returns before
                // verification.
                result.exceptionOrNull()?.let { e ->
                    _state.value = UpdateFlowState.Failed(
                        manifest = manifest,
                        stage = UpdateFailureStage.Download,
                        message = e.message ?: e::class.simpleName.orEmpty(),
                    )
                    return
                }
            }
            // Also reached directly when the package was already on disk.
            _state.value = UpdateFlowState.Verifying(manifest)
            val verify = AppUpdate.verifyPackage(manifest)
            verify.exceptionOrNull()?.let { e ->
                _state.value = UpdateFlowState.Failed(
                    manifest = manifest,
                    stage = UpdateFailureStage.Verify,
                    message = e.message ?: e::class.simpleName.orEmpty(),
                )
                return
            }
            AppLogger.info("Update", "Ready to install: ${manifest.versionSemver}")
            // Re-surface the install prompt for a freshly finished download.
            _bannerHidden.value = false
            _state.value = UpdateFlowState.Ready(manifest)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warn("Update", "Background update failed: ${e.message}", e)
            _state.value = UpdateFlowState.Failed(
                manifest = manifest,
                stage = UpdateFailureStage.Download,
                message = e.message ?: e::class.simpleName.orEmpty(),
            )
        }
    }

    internal fun resetForTests() {
        // Cancels without joining, then restores every flag to its initial value.
        job?.cancel()
        job = null
        _state.value = UpdateFlowState.Idle
        _installOnExit.value = false
        _bannerHidden.value = false
        helperLaunched = false
    }

    /** Emit native progress at most this often (ms). */
    private const val PROGRESS_EMIT_INTERVAL_MS = 200L
}
