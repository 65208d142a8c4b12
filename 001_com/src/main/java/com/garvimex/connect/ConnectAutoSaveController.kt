/*
 * Saves device data automatically when a USB device connects. It downloads the device's sessions,
 * writes an ECL file, exports reports in the formats chosen in ConnectAutoSavePrefs, and publishes
 * progress as a StateFlow. Connection events arrive at onDeviceSerialChanged or, when every USB
 * device is saved, at onUsbPathsChanged. Both consult shared sets of handled serials and paths
 * before launching one job: a single-serial run or a multi-device loop over paths. Each device
 * passes through runPipeline, which reports steps via setProgress and folds outcomes via summarize
 * into a PipelineResult; finish then sets the final banner.
 */
package com.garvimex.connect

import com.garvimex.I18n
import com.garvimex.ReportExportNaming
import com.garvimex.StoragePaths
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.common.ReportFileNameProfile
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.logging.AppLogger
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.checkSessionsForReportExport
import com.garvimex.training.TrainingDemoConstants
import com.garvimex.ui.report.ReportExportKind
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds all run state in one process-wide object. The fields are plain vars without
 * synchronization, and the coroutines it launches start on the main dispatcher.
 */
object ConnectAutoSaveController {
    /**
     * SupervisorJob keeps one failed or cancelled child from cancelling the scope, so later runs
     * and banner timers can still launch. Main.immediate runs launched code at once when the
     * caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Internal so that run coroutines elsewhere in the package can write the banner state; outside
     * readers use uiState.
     */
    internal val _uiState = MutableStateFlow(ConnectAutoSaveUiState())
    val uiState: StateFlow<ConnectAutoSaveUiState> = _uiState.asStateFlow()

    /**
     * The single current run, either single or multi-device; every start path cancels or replaces
     * it.
     */
    private var runJob: Job? = null
    /**
     * Pending banner auto-clear launched by finish; it is cancelled whenever a run starts, a new
     * final state is set or the banner is dismissed.
     */
    private var clearJob: Job? = null
    /**
     * Last serial that started a run or was acknowledged; handledSerials keeps all of them until a
     * disconnect or a forced run clears it.
     */
    internal var handledSerial: Int? = null
    /**
     * Serial of the running single run, so that a repeated event for the same device leaves that
     * run alone.
     */
    internal var activeSerial: Int? = null
    /**
     * While true, serial events are ignored and newly arrived paths only set multiQueueDirty.
     */
    internal var multiDeviceRunActive = false
    /**
     * Set when paths arrive during a multi run; pollNextUsbPath consumes it to re-scan at once.
     */
    internal var multiQueueDirty = false

    /**
     * Ten minutes; caps the busy wait, the idle wait and the wait for a serial on a path.
     */
    private const val DOWNLOAD_TIMEOUT_MS = 600_000L
    internal const val BANNER_CLEAR_MS = 12_000L
    /**
     * How long pollNextUsbPath keeps polling for a late device before giving up.
     */
    private const val MULTI_QUEUE_GRACE_MS = 1_200L
    /**
     * A path is given up after this many failed preparations; see notePathPrepareFailed.
     */
    private const val MULTI_PATH_MAX_FAILS = 3

    /**
     * USB HID paths already saved or given up. The set is pruned to the connected paths, so a
     * replugged device at the same path counts as new.
     */
    internal val handledPaths = mutableSetOf<String>()
    internal val handledSerials = mutableSetOf<Int>()
    /**
     * Count of failed preparations per path; it is dropped when the path disappears or is given
     * up.
     */
    internal val multiPathFailCounts = mutableMapOf<String, Int>()

    /**
     * Handles a change of the connected device's serial. Guards run in a fixed order: mass config
     * write, active multi-device run, training demo, then all-USB mode, which hands over to
     * onUsbPathsChanged. A null serial clears handled state before the prefs check, so a reconnect
     * runs again even if saving was off meanwhile. A different serial cancels the running job
     * before its own run starts.
     */
    fun onDeviceSerialChanged(manager: DeviceGateway, serial: Int?) {
        AppLogger.info(
            "ConnectAutoSave",
            "onSerial serial=$serial enabled=${ConnectAutoSavePrefs.isEnabled()} handled=$handledSerial " +
                "active=$activeSerial multi=$multiDeviceRunActive jobActive=${runJob?.isActive == true}",
        )
        if (MassConfigWriteController.isActive()) {
            AppLogger.info("ConnectAutoSave", "onSerial ignored during mass config write")
            return
        }
        if (multiDeviceRunActive) {
            AppLogger.info("ConnectAutoSave", "onSerial ignored during multi-device run")
            return
        }
        if (manager.trainingDemoIsActive.value) {
            AppLogger.info("ConnectAutoSave", "skip: training demo active")
            suppressForTrainingDemo()
            return
        }
        if (ConnectAutoSavePrefs.autoSaveAllUsbDevices()) {
            onUsbPathsChanged(manager, manager.ecl.usbHidPaths.value)
            return
        }
        if (serial == null) {
            handledSerial = null
            handledSerials.clear()
            // A non-null activeSerial marks a single run, so only that kind of run is cancelled on
            // disconnect here.
            if (runJob?.isActive == true && activeSerial != null) {
                cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT))
            }
            return
        }
        if (!ConnectAutoSavePrefs.isEnabled()) {
            AppLogger.info("ConnectAutoSave", "skip: prefs disabled")
            return
        }
        if (serial == handledSerial || serial in handledSerials) {
            AppLogger.info("ConnectAutoSave", "skip: already handled SN$serial")
            return
        }
        if (runJob?.isActive == true) {
            // The same device is still being saved, so the run is kept instead of being restarted.
            if (activeSerial == serial) return
            cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DEVICE_CHANGED))
        }
        startSingleRun(manager, serial)
    }

    /**
     * Handles a change of the USB HID path list in all-USB mode. An empty list resets all handled
     * state and cancels any run. With paths pending, a running multi loop is only marked dirty so
     * it picks them up itself. Any other running job is cancelled and a new multi-device run
     * starts. Example: handled {A} with paths [A, B] gives pending [B].
     */
    fun onUsbPathsChanged(manager: DeviceGateway, paths: List<String>) {
        AppLogger.info(
            "ConnectAutoSave",
            "onPaths size=${paths.size} enabled=${ConnectAutoSavePrefs.isEnabled()} " +
                "allUsb=${ConnectAutoSavePrefs.autoSaveAllUsbDevices()} handledPaths=${handledPaths.size} " +
                "multi=$multiDeviceRunActive jobActive=${runJob?.isActive == true}",
        )
        if (MassConfigWriteController.isActive()) {
            AppLogger.info("ConnectAutoSave", "onPaths ignored during mass config write")
            return
        }
        if (manager.trainingDemoIsActive.value) {
            suppressForTrainingDemo()
            return
        }
        // Path events matter only when every USB device is to be saved.
        if (!ConnectAutoSavePrefs.autoSaveAllUsbDevices()) return
        if (paths.isEmpty()) {
            handledPaths.clear()
            handledSerials.clear()
            handledSerial = null
            if (runJob?.isActive == true) {
                cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT))
            }
            return
        }
        // Pruning happens before the enabled check, so bookkeeping stays in step with the
        // connected devices even while saving is off.
        handledPaths.retainAll(paths.toSet())
        if (!ConnectAutoSavePrefs.isEnabled()) return
        val pending = paths.filter { it !in handledPaths }
        if (pending.isEmpty()) {
            AppLogger.info("ConnectAutoSave", "onPaths: nothing pending")
            return
        }
        if (runJob?.isActive == true) {
            if (multiDeviceRunActive) {
                multiQueueDirty = true
                AppLogger.info("ConnectAutoSave", "onPaths: multi run active, marked dirty pending=${pending.size}")
                return
            }
            cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DEVICE_CHANGED))
        }
        startMultiDeviceRun(manager)
    }

    /**
     * Starts a run on request and ignores what was already handled. Unlike the event handlers,
     * prefs off or no device ends in a Failed banner instead of a silent return. Any running job
     * is cancelled first.
     */
    fun forceRun(manager: DeviceGateway, serial: Int?) {
        if (manager.trainingDemoIsActive.value) {
            AppLogger.info("ConnectAutoSave", "forceRun skip: training demo active")
            return
        }
        if (!ConnectAutoSavePrefs.isEnabled()) {
            AppLogger.info("ConnectAutoSave", "forceRun: prefs disabled")
            finish(
                ConnectAutoSavePhase.Failed,
                I18n.deviceString(TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_PREFS_OFF),
                runDirPath = null,
            )
            return
        }
        if (runJob?.isActive == true) {
            cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DEVICE_CHANGED))
        }
        // In all-USB mode the serial argument is ignored, and clearing paths and fail counts makes
        // every connected path be saved again.
        if (ConnectAutoSavePrefs.autoSaveAllUsbDevices()) {
            handledPaths.clear()
            handledSerials.clear()
            multiPathFailCounts.clear()
            handledSerial = null
            // Checked after cancelling, so a forced run with nothing connected still stops the
            // previous job.
            if (manager.ecl.usbHidPaths.value.isEmpty()) {
                finish(
                    ConnectAutoSavePhase.Failed,
                    I18n.deviceString(TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_NO_DEVICE),
                    runDirPath = null,
                )
                return
            }
            startMultiDeviceRun(manager)
            return
        }
        if (serial == null) {
            AppLogger.info("ConnectAutoSave", "forceRun: no USB device")
            finish(
                ConnectAutoSavePhase.Failed,
                I18n.deviceString(TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_NO_DEVICE),
                runDirPath = null,
            )
            return
        }
        // Earlier handling is forgotten so this serial is not skipped; startSingleRun marks it
        // handled again.
        handledSerial = null
        handledSerials.clear()
        startSingleRun(manager, serial)
    }

    /**
     * Marks the demo serial as handled and drops all path state, so no save starts for the
     * demo. The banner returns to the idle state.
     */
    fun suppressForTrainingDemo() {
        // Cancels without calling finish, so no Failed banner appears; the reset at the end
        // replaces any banner.
        if (runJob?.isActive == true) {
            runJob?.cancel()
            runJob = null
            activeSerial = null
        }
        multiDeviceRunActive = false
        multiQueueDirty = false
        // With the demo serial marked handled, a later event for that serial is skipped as handled
        // unless a disconnect or forced run clears the handled state.
        handledSerial = TrainingDemoConstants.SERIAL
        handledSerials.clear()
        handledSerials.add(TrainingDemoConstants.SERIAL)
        handledPaths.clear()
        multiPathFailCounts.clear()
        clearJob?.cancel()
        _uiState.value = ConnectAutoSaveUiState()
    }

    /**
     * Marks serial as done without running it and clears activeSerial, so a later event for it is
     * skipped. A running job is not cancelled.
     */
    fun acknowledgeCurrentDevice(serial: Int?) {
        handledSerial = serial
        if (serial != null) handledSerials.add(serial)
        activeSerial = null
    }

    /** Marks every currently connected USB device as already handled. */
    fun acknowledgeConnectedUsb(manager: DeviceGateway) {
        val paths = manager.ecl.usbHidPaths.value
        // Replaces rather than merges, so only the paths present now count as handled.
        handledPaths.clear()
        handledPaths.addAll(paths)
        handledSerials.clear()
        multiPathFailCounts.clear()
        // The gateway's current serial is also recorded, so serial events for that device are
        // skipped too.
        val sn = manager.device?.serialNumber
        if (sn != null) handledSerials.add(sn)
        handledSerial = sn
        activeSerial = null
        AppLogger.info("ConnectAutoSave", "acknowledgeConnectedUsb paths=${paths.size} sn=$sn")
    }

    /**
     * Blocks the demo serial even when the demo flag is off. The serial is marked handled before
     * launch, so duplicate events during the run are skipped.
     */
    private fun startSingleRun(manager: DeviceGateway, serial: Int) {
        if (manager.trainingDemoIsActive.value || serial == TrainingDemoConstants.SERIAL) {
            AppLogger.info("ConnectAutoSave", "startRun blocked: training demo SN$serial")
            suppressForTrainingDemo()
            return
        }
        handledSerial = serial
        handledSerials.add(serial)
        activeSerial = serial
        multiDeviceRunActive = false
        clearJob?.cancel()
        AppLogger.info("ConnectAutoSave", "startSingleRun SN$serial")
        // The fully qualified call reaches the package-level function of the same name;
        // unqualified, it would resolve to this private member and recurse.
        runJob = scope.launch { com.garvimex.connect.startSingleRun(manager, serial) }
    }

    internal fun startMultiDeviceRun(manager: DeviceGateway) {
        if (manager.trainingDemoIsActive.value) {
            suppressForTrainingDemo()
            return
        }
        // The dirty mark starts cleared for the new loop; path events after this point set it
        // again.
        multiDeviceRunActive = true
        multiQueueDirty = false
        clearJob?.cancel()
        AppLogger.info("ConnectAutoSave", "startMultiDeviceRun")
        runJob = scope.launch { multiDeviceRunLoop(manager) }
    }

    /** Next unhandled USB path; waits a short grace period for late-arriving devices. */
    internal suspend fun pollNextUsbPath(manager: DeviceGateway): String? {
        // Each call prunes the handled paths and the fail counts to the connected list. It then
        // returns the first unhandled path in list order, or null when nothing is connected.
        fun nextOrNull(): String? {
            val paths = manager.ecl.usbHidPaths.value
            if (paths.isEmpty()) return null
            handledPaths.retainAll(paths.toSet())
            multiPathFailCounts.keys.retainAll(paths.toSet())
            return paths.firstOrNull { it !in handledPaths }
        }

        nextOrNull()?.let { return it }
        // A dirty mark means the paths changed after the first look, so one re-scan runs before
        // waiting.
        if (multiQueueDirty) {
            multiQueueDirty = false
            nextOrNull()?.let { return it }
        }
        // The grace window is 1200 ms, polled every 150 ms for about eight checks, so a device
        // that enumerates just after the previous one is still found. The check at the deadline
        // gives the final answer.
        val deadline = System.currentTimeMillis() + MULTI_QUEUE_GRACE_MS
        while (true) {
            if (System.currentTimeMillis() >= deadline) return nextOrNull()
            if (multiQueueDirty) {
                multiQueueDirty = false
                nextOrNull()?.let { return it }
            }
            delay(150)
            nextOrNull()?.let { return it }
        }
    }

    /** Counts a failed preparation of [path]; returns true once the path is given up. */
    internal fun notePathPrepareFailed(path: String): Boolean {
        // Example: the count goes to 1 and then 2, returning false each time. At 3 it reaches the
        // limit, the path joins handledPaths so polling skips it, and its count is dropped.
        val fails = (multiPathFailCounts[path] ?: 0) + 1
        multiPathFailCounts[path] = fails
        if (fails < MULTI_PATH_MAX_FAILS) return false
        AppLogger.warn("ConnectAutoSave", "multi: giving up on $path after $fails prepare fails")
        handledPaths.add(path)
        multiPathFailCounts.remove(path)
        return true
    }

    /**
     * Makes path the gateway's active USB device. It returns false if the path is gone or session
     * reading is blocked, and true at once if the path is already active. The switch result is
     * only logged, and a thrown switch error counts as false. The answer comes from whether the
     * path becomes active within 30 seconds.
     */
    internal suspend fun ensureActiveUsbPath(manager: DeviceGateway, path: String): Boolean {
        if (!manager.ecl.usbHidPaths.value.contains(path)) return false
        if (manager.ecl.activeUsbHidPath.value == path) return true
        if (manager.isUsbSessionReadBlocked()) return false
        AppLogger.info("ConnectAutoSave", "multi: switch to $path")
        val ok = runCatching { manager.instrument.switchActiveUsbDeviceSuspend(path) }.getOrElse { e ->
            AppLogger.error("ConnectAutoSave", "multi: switch failed", e)
            false
        }
        val active = withTimeoutOrNull(30_000L) { ensureActiveUsbPathBecameActive(manager, path) } == true
        if (!active) {
            AppLogger.warn(
                "ConnectAutoSave",
                "multi: active path not $path (ok=$ok active=${manager.ecl.activeUsbHidPath.value})",
            )
        }
        return active
    }

    /**
     * Waits for a serial on [path] and for the gateway to become idle. Returns null if the path or
     * device changed meanwhile, or if the serial equals [previousSerial].
     */
    internal suspend fun awaitReadySerialOnPath(
        manager: DeviceGateway,
        path: String,
        previousSerial: Int? = null,
    ): Int? {
        // Null here when the wait for a serial times out or the package-level helper yields null.
        val sn = awaitSerialOnPath(manager, path, previousSerial) ?: return null
        // Failing to reach idle is only logged; the checks after the settle delay decide the
        // result.
        if (!awaitManagerIdle(manager, sn)) {
            AppLogger.warn("ConnectAutoSave", "multi: SN$sn not idle after switch")
        }
        // Pauses 700 ms, then re-checks path, serial and repeat serial, because the device may
        // have changed during the waits.
        delay(MULTI_SWITCH_SETTLE_MS)
        if (manager.ecl.activeUsbHidPath.value != path) return null
        if (manager.device?.serialNumber != sn) return null
        if (previousSerial != null && sn == previousSerial) return null
        return sn
    }

    /**
     * Wraps the package-level helper of the same name in the ten-minute cap; a timeout becomes
     * null.
     */
    private suspend fun awaitSerialOnPath(
        manager: DeviceGateway,
        path: String,
        rejectSerial: Int? = null,
    ): Int? = withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) { com.garvimex.connect.awaitSerialOnPath(manager, path, rejectSerial) }

    /**
     * Builds one banner from the per-device results of a multi run. Empty results give Skipped,
     * which finish clears to idle at once. Otherwise all Succeeded gives Succeeded, any Succeeded
     * or Partial gives Partial, and anything else gives Failed: [Succeeded, Failed] gives Partial,
     * while [Skipped, Failed] gives Failed. Details join as "SN<serial>: <detail or title>" with "
     * · " between devices.
     */
    internal fun finishMultiSummary(
        lang: AppLanguage,
        deviceResults: List<Pair<Int, PipelineResult>>,
        lastRunDir: String?,
    ) {
        if (deviceResults.isEmpty()) {
            finish(ConnectAutoSavePhase.Skipped, "", "", null, autoClear = false)
            return
        }
        val phases = deviceResults.map { it.second.phase }
        val anyOk = phases.any {
            it == ConnectAutoSavePhase.Succeeded || it == ConnectAutoSavePhase.Partial
        }
        val allOk = phases.isNotEmpty() && phases.all { it == ConnectAutoSavePhase.Succeeded }
        val phase = when {
            allOk -> ConnectAutoSavePhase.Succeeded
            anyOk -> ConnectAutoSavePhase.Partial
            else -> ConnectAutoSavePhase.Failed
        }
        val titleKey = when (phase) {
            ConnectAutoSavePhase.Succeeded -> TrKey.CONNECT_AUTOSAVE_DONE_TITLE
            ConnectAutoSavePhase.Partial -> TrKey.CONNECT_AUTOSAVE_PARTIAL_TITLE
            else -> TrKey.CONNECT_AUTOSAVE_FAILED_TITLE
        }
        val detail = deviceResults.joinToString(" · ") { (sn, res) ->
            val body = res.detail.ifBlank { res.title }
            "SN$sn: $body"
        }
        finish(phase, I18n.string(lang, titleKey), detail, lastRunDir)
        AppLogger.info("ConnectAutoSave", "multi $phase: $detail")
    }

    /**
     * Cancels the running job and ends multi mode, then shows a Failed banner with message. The
     * current run folder path is kept so the banner can still show it.
     */
    private fun cancelActiveRun(message: String) {
        runJob?.cancel()
        runJob = null
        activeSerial = null
        multiDeviceRunActive = false
        multiQueueDirty = false
        finish(
            ConnectAutoSavePhase.Failed,
            I18n.deviceString(TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
            message,
            runDirPath = _uiState.value.runDirPath,
        )
    }

    /** Downloads the sessions of the device [serial] and saves the ECL and report files it is configured for. */
    internal suspend fun runPipeline(manager: DeviceGateway, serial: Int, deviceLabel: String?): PipelineResult {
        // Prefixes a detail with the device label when one is given and drops blank parts.
        fun withDevice(detail: String): String =
            if (deviceLabel.isNullOrBlank()) {
                detail
            } else {
                listOf(deviceLabel, detail).filter { it.isNotBlank() }.joinToString(" · ")
            }

        val lang = UiLanguagePrefs.language()
        // Captures the serial and the active path at start; later isCurrent calls test the gateway
        // against this pair.
        val target = UsbSessionTarget(serial, manager.ecl.activeUsbHidPath.value)
        val wantEcl = ConnectAutoSavePrefs.autoSaveEcl()
        val formats = orderedFormats(ConnectAutoSavePrefs.formats())
        val wantReports = ConnectAutoSavePrefs.shouldRunReports() && formats.isNotEmpty()
        // Nothing is requested, so the result is Skipped with no banner text.
        if (!wantEcl && !wantReports) {
            return PipelineResult(ConnectAutoSavePhase.Skipped, "", "", null)
        }
        // Step 1 is the download, followed by one step for ECL and one per format. Example: ECL
        // plus PDF and CSV gives 4 steps: download 1, ECL 2, PDF 3, CSV 4. A format whose folder
        // is null does not bump the step, so the last shown step can stay below stepTotal.
        val stepTotal = 1 + (if (wantEcl) 1 else 0) + (if (wantReports) formats.size else 0)
        var step = 1

        fun bumpStep(): Int {
            step++
            return step
        }

        setProgress(
            ConnectAutoSavePhase.Downloading,
            I18n.string(lang, TrKey.CONNECT_AUTOSAVE_WAITING_DEVICE),
            withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_STEP_FMT, "1", stepTotal.toString())),
            1,
            stepTotal,
            true,
        )
        // yield lets uiState collectors see the waiting state, and a 400 ms pause follows before
        // the busy check.
        yield()
        delay(400)
        // On timeout the message depends on the target: a busy timeout if it is still current,
        // otherwise a disconnect.
        if (!waitWhileBusy(manager, target)) {
            return PipelineResult(
                ConnectAutoSavePhase.Failed,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                withDevice(
                    I18n.string(
                        lang,
                        if (target.isCurrent(manager)) {
                            TrKey.CONNECT_AUTOSAVE_ERR_BUSY_TIMEOUT
                        } else {
                            TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT
                        },
                    ),
                ),
                null,
            )
        }
        setProgress(
            ConnectAutoSavePhase.Downloading,
            I18n.string(lang, TrKey.CONNECT_AUTOSAVE_DOWNLOADING),
            withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_STEP_FMT, "1", stepTotal.toString())),
            1,
            stepTotal,
            true,
        )
        yield()
        // Incomplete prefers the gateway's last session error text and falls back to the
        // no-report-data message.
        val downloadError = when (awaitUsbSessions(manager, target)) {
            UsbSessionDownloadResult.Ready -> null
            UsbSessionDownloadResult.Disconnected -> I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT)
            UsbSessionDownloadResult.TimedOut -> I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DOWNLOAD_TIMEOUT)
            UsbSessionDownloadResult.Incomplete -> manager.sessions.lastSessionError.value
                ?: I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_NO_REPORT_DATA)
        }
        if (downloadError != null) {
            return PipelineResult(
                ConnectAutoSavePhase.Failed,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                withDevice(downloadError),
                null,
            )
        }
        // A blank pref means no custom root. An exception while resolving the root fails the run
        // with the directory error before anything is saved.
        val customRoot = ConnectAutoSavePrefs.saveDir().ifBlank { null }
        val saveRoot = runCatching { StoragePaths.autosaveRootDir(customRoot) }.getOrNull()
            ?: return PipelineResult(
                ConnectAutoSavePhase.Failed,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DIR)),
                null,
            )
        // The folder is stored early so later setProgress calls, which default to the current
        // runDirPath, keep it.
        _uiState.value = _uiState.value.copy(runDirPath = saveRoot.absolutePath)

        var eclOk: Boolean? = null
        var eclDetail: String? = null
        if (wantEcl) {
            // A null ECL folder fails the whole run, whereas a null report folder fails only that
            // format.
            val eclDir = StoragePaths.autosaveFormatDir("ECL", customRoot)
                ?: return PipelineResult(
                    ConnectAutoSavePhase.Failed,
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DIR)),
                    saveRoot.absolutePath,
                )
            val eclStep = bumpStep()
            val device = manager.device
            val eclName = ReportExportNaming.defaultReportFileName("ecl", "", device, "ecl", ReportFileNameProfile.Ecl)
            val eclFile = ReportExportNaming.uniqueFileIn(eclDir, eclName)
            setProgress(
                ConnectAutoSavePhase.SavingEcl,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_SAVING_ECL),
                withDevice(
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_STEP_FMT, eclStep.toString(), stepTotal.toString()) +
                        " · ECL/" + eclFile.name,
                ),
                eclStep,
                stepTotal,
                true,
                runDirPath = saveRoot.absolutePath,
            )
            yield()
            // Re-checked after the yield, because the device may have changed while the banner
            // updated.
            if (!target.isCurrent(manager)) {
                return PipelineResult(
                    ConnectAutoSavePhase.Failed,
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT)),
                    saveRoot.absolutePath,
                )
            }
            // Suspends until the gateway's callback arrives. An ECL failure is only recorded, and
            // reports still run afterwards.
            val result = saveEclSuspend(manager, eclFile)
            eclOk = result.first
            eclDetail = result.second
            if (eclOk == true) {
                AppLogger.info("ConnectAutoSave", "ECL saved: ${eclFile.absolutePath}")
                AuditLogger.log(AuditAction.CONNECT_AUTOSAVE, "ecl ${eclFile.absolutePath}")
            } else {
                AppLogger.warn("ConnectAutoSave", "ECL failed: $eclDetail")
            }
        }

        val formatResults = mutableListOf<Pair<ReportExportKind, Boolean>>()
        var reportsSkipReason: String? = null
        // An ECL-only run ends here.
        if (!wantReports) {
            return summarize(lang, saveRoot, wantEcl, eclOk, eclDetail, wantReports, formatResults, reportsSkipReason, deviceLabel)
        }
        if (!target.isCurrent(manager)) {
            return PipelineResult(
                ConnectAutoSavePhase.Failed,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT)),
                saveRoot.absolutePath,
            )
        }
        // Prefers the flow's current value and falls back to manager.data.
        val data = manager.dataFlow.value ?: manager.data
        val check = checkSessionsForReportExport(data, null)
        // A failed check skips every report format with its message, or the no-report-data text,
        // but keeps the ECL outcome.
        if (!check.ok) {
            reportsSkipReason = check.messageKey?.let { I18n.string(lang, it) }
                ?: I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_NO_REPORT_DATA)
            return summarize(lang, saveRoot, wantEcl, eclOk, eclDetail, wantReports, formatResults, reportsSkipReason, deviceLabel)
        }
        // The check passed yet there is no data: summarize sees no format results and counts
        // reports as failed with an empty reason.
        if (data == null) {
            return summarize(lang, saveRoot, wantEcl, eclOk, eclDetail, wantReports, formatResults, reportsSkipReason, deviceLabel)
        }
        val device = manager.device
        val settings = buildSettings(lang, device)
        val docName = settings.docName
        formats.forEachIndexed { index, kind ->
            val folderName = formatFolderName(kind)
            val formatDir = StoragePaths.autosaveFormatDir(folderName, customRoot)
            // No folder: this format fails without taking a step number, and the loop moves on.
            if (formatDir == null) {
                formatResults.add(kind to false)
                return@forEachIndexed
            }
            val exportStep = bumpStep()
            val label = kindLabel(lang, kind)
            val ext = when (kind) {
                ReportExportKind.Pdf -> "pdf"
                ReportExportKind.Html -> "html"
                ReportExportKind.Csv -> "csv"
                // Excel output uses the xlsx extension while its folder is named XLS.
                ReportExportKind.Xls -> "xlsx"
            }
            val outFile = ReportExportNaming.uniqueFileIn(
                formatDir,
                ReportExportNaming.defaultReportFileName(ext, docName, device, ext, ReportFileNameProfile.AutoSave),
            )
            setProgress(
                ConnectAutoSavePhase.Exporting,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_EXPORTING_FMT, label),
                withDevice(
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_STEP_FMT, exportStep.toString(), stepTotal.toString()) +
                        " · " +
                        I18n.string(
                            lang,
                            TrKey.CONNECT_AUTOSAVE_EXPORTING_DETAIL_FMT,
                            (index + 1).toString(),
                            formats.size.toString(),
                        ) +
                        " · " + folderName + "/" + outFile.name,
                ),
                exportStep,
                stepTotal,
                true,
                kind,
                saveRoot.absolutePath,
            )
            yield()
            delay(50)
            // Checked before each format using the gateway's serial. A change aborts the run with
            // Failed, and the results of formats already exported are dropped from the result.
            if (manager.device?.serialNumber != serial) {
                return PipelineResult(
                    ConnectAutoSavePhase.Failed,
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT)),
                    saveRoot.absolutePath,
                )
            }
            // Runs on the IO dispatcher. Any exception from the export but a cancellation marks
            // this format as failed and the remaining formats still run.
            val ok = runCatching {
                withContext(Dispatchers.IO) {
                    exportReport(kind, data, settings, outFile)
                }
                true
            }.getOrElse { e ->
                if (e is CancellationException) throw e
                AppLogger.error("ConnectAutoSave", "export ${kind.name} failed", e)
                false
            }
            // Each attempted format adds exactly one entry, in export order, which summarize turns
            // into one part each.
            formatResults.add(kind to ok)
            if (ok) {
                AuditLogger.log(AuditAction.CONNECT_AUTOSAVE, "${kind.name} ${outFile.absolutePath}")
            }
        }
        return summarize(lang, saveRoot, wantEcl, eclOk, eclDetail, wantReports, formatResults, reportsSkipReason, deviceLabel)
    }

    /**
     * Turns the requested items into one result; each item adds one success flag and one text
     * part. ECL counts once. Reports count once as failed when skipped or when they have no
     * results, and otherwise once per format. Example: ECL ok, PDF ok and CSV failed give [true,
     * true, false], which is Partial. Blank parts are dropped, and the saved-to note is appended.
     */
    private fun summarize(
        lang: AppLanguage,
        runDir: File,
        wantEcl: Boolean,
        eclOk: Boolean?,
        eclDetail: String?,
        wantReports: Boolean,
        formatResults: List<Pair<ReportExportKind, Boolean>>,
        reportsSkipReason: String?,
        deviceLabel: String?,
    ): PipelineResult {
        val requestedOk = mutableListOf<Boolean>()
        val parts = mutableListOf<String>()
        if (wantEcl) {
            val ok = eclOk == true
            requestedOk.add(ok)
            parts.add(
                if (ok) {
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_ECL_OK)
                } else {
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_ECL_FAIL, eclDetail ?: "")
                },
            )
        }
        if (wantReports) {
            if (reportsSkipReason != null) {
                requestedOk.add(false)
                parts.add(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_REPORTS_SKIP, reportsSkipReason))
            } else if (formatResults.isEmpty()) {
                requestedOk.add(false)
                parts.add(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_REPORTS_SKIP, ""))
            } else {
                formatResults.forEach { (kind, ok) ->
                    requestedOk.add(ok)
                    parts.add(
                        if (ok) {
                            I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_FORMAT_OK, kindLabel(lang, kind))
                        } else {
                            I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_FORMAT_FAIL, kindLabel(lang, kind))
                        },
                    )
                }
            }
        }
        val anyOk = requestedOk.any { it }
        // Without isNotEmpty an empty list would count as all succeeded, since all on an empty
        // list is true.
        val allOk = requestedOk.isNotEmpty() && requestedOk.all { it }
        val phase = when {
            allOk -> ConnectAutoSavePhase.Succeeded
            anyOk -> ConnectAutoSavePhase.Partial
            else -> ConnectAutoSavePhase.Failed
        }
        val titleKey = when (phase) {
            ConnectAutoSavePhase.Succeeded -> TrKey.CONNECT_AUTOSAVE_DONE_TITLE
            ConnectAutoSavePhase.Partial -> TrKey.CONNECT_AUTOSAVE_PARTIAL_TITLE
            else -> TrKey.CONNECT_AUTOSAVE_FAILED_TITLE
        }
        val pathNote = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_SAVED_TO_FMT, runDir.absolutePath)
        val detailCore = (parts + pathNote).filter { it.isNotBlank() }.joinToString(" · ")
        val detail = if (deviceLabel.isNullOrBlank()) {
            detailCore
        } else {
            listOf(deviceLabel, detailCore).joinToString(" · ")
        }
        AppLogger.info("ConnectAutoSave", "$phase: $detail")
        return PipelineResult(phase, I18n.string(lang, titleKey), detail, runDir.absolutePath)
    }

    /**
     * Report metadata comes from the auto-save prefs, trimmed of whitespace, with every report
     * section switched on.
     */
    private fun buildSettings(lang: AppLanguage, device: Device?): ReportSettings =
        ReportSettings(
            ConnectAutoSavePrefs.docName().trim(),
            ConnectAutoSavePrefs.objName().trim(),
            ConnectAutoSavePrefs.orgName().trim(),
            ConnectAutoSavePrefs.resolvedExecutor(),
            includeSummary = true,
            includeTable = true,
            includeChart = true,
            includeViolations = true,
            selectedSessionIndexes = null,
            device = device,
            appLanguage = lang,
        )

    /** Requested formats in a fixed export order. */
    private fun orderedFormats(kinds: Set<ReportExportKind>): List<ReportExportKind> =
        listOf(ReportExportKind.Pdf, ReportExportKind.Html, ReportExportKind.Csv, ReportExportKind.Xls)
            .filter { it in kinds }

    /**
     * Only the spreadsheet label is translated; the other labels are fixed.
     */
    private fun kindLabel(lang: AppLanguage, kind: ReportExportKind): String = when (kind) {
        ReportExportKind.Pdf -> "PDF"
        ReportExportKind.Html -> "HTML"
        ReportExportKind.Csv -> "CSV"
        ReportExportKind.Xls -> I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FORMAT_XLS)
    }

    /**
     * Folder names under the save root; unlike kindLabel, they do not change with the UI language.
     */
    private fun formatFolderName(kind: ReportExportKind): String = when (kind) {
        ReportExportKind.Pdf -> "PDF"
        ReportExportKind.Html -> "HTML"
        ReportExportKind.Csv -> "CSV"
        ReportExportKind.Xls -> "XLS"
    }

    /** Waits until session reading is no longer blocked; false on timeout or if the device went away. */
    private suspend fun waitWhileBusy(manager: DeviceGateway, target: UsbSessionTarget): Boolean {
        // The package-level helper decides readiness. A timeout gives null, so only an explicit
        // true counts as ready.
        val ok = withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) { waitWhileBusyOk(target, manager) }
        return ok == true
    }

    /**
     * Bridges the callback API to suspension. The isActive check drops a callback that arrives
     * after cancellation or a second time, so the continuation resumes at most once.
     */
    private suspend fun saveEclSuspend(manager: DeviceGateway, file: File): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            manager.ecl.saveEclConfigWhenReady(file) { ok, detail ->
                if (cont.isActive) cont.resume(ok to detail)
            }
        }

    /**
     * Replaces the whole state, so fields not passed fall back to their defaults. The runDirPath
     * default reads the current state at call time, which keeps the run folder across steps.
     */
    internal fun setProgress(
        phase: ConnectAutoSavePhase,
        title: String,
        detail: String = "",
        stepIndex: Int = 0,
        stepTotal: Int = 0,
        busy: Boolean = true,
        kind: ReportExportKind? = null,
        runDirPath: String? = _uiState.value.runDirPath,
    ) {
        _uiState.value = ConnectAutoSaveUiState(
            phase = phase,
            title = title,
            detail = detail,
            runDirPath = runDirPath,
            exportKind = kind,
            stepIndex = stepIndex,
            stepTotal = stepTotal,
            busy = busy,
        )
    }

    /**
     * Publishes a final, non-busy state and first cancels any earlier clear timer so it cannot
     * wipe this one. Skipped is reset to the default state at once. With autoClear, any phase
     * except Idle and Skipped launches finishAfterDelay. Without it, the banner stays until it is
     * dismissed or replaced.
     */
    internal fun finish(
        phase: ConnectAutoSavePhase,
        title: String,
        detail: String = "",
        runDirPath: String?,
        autoClear: Boolean = true,
    ) {
        _uiState.value = ConnectAutoSaveUiState(
            phase = phase,
            title = title,
            detail = detail,
            runDirPath = runDirPath,
            exportKind = null,
            busy = false,
        )
        clearJob?.cancel()
        if (autoClear && phase != ConnectAutoSavePhase.Idle && phase != ConnectAutoSavePhase.Skipped) {
            clearJob = scope.launch { finishAfterDelay(phase) }
        } else if (phase == ConnectAutoSavePhase.Skipped) {
            _uiState.value = ConnectAutoSaveUiState()
        }
    }

    /**
     * Resets to the default state and stops the pending auto-clear.
     */
    fun dismissBanner() {
        clearJob?.cancel()
        _uiState.value = ConnectAutoSaveUiState()
    }

    /**
     * Polls every 80 ms until no USB session switch, IO, discovery, gamStudioDownloadState or
     * multi-session download is active. When expectSerial is given, the device must also show that
     * serial. It returns true when this is reached within ten minutes and false on timeout.
     */
    internal suspend fun awaitManagerIdle(manager: DeviceGateway, expectSerial: Int? = null): Boolean {
        val ok = withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) {
            while (true) {
                delay(80)
                val sn = manager.device?.serialNumber
                if (manager.usbDeviceSessionSwitching.value) continue
                if (manager.ioState.value.active) continue
                if (manager.discoveryState.value.active) continue
                if (manager.gamStudioDownloadState.value.isActive) continue
                if (manager.sessionMultiDownloadState.value.isActive) continue
                if (expectSerial != null && sn != expectSerial) continue
                return@withTimeoutOrNull true
            }
            @Suppress("UNREACHABLE_CODE")
            false
        }
        return ok == true
    }

    /**
     * Pause after a device reaches idle on a new path, before the path and serial are re-checked.
     */
    private const val MULTI_SWITCH_SETTLE_MS = 700L

    /**
     * Outcome of one device's pipeline; runDirPath stays null when the run failed before a save
     * folder was resolved.
     */
    internal data class PipelineResult(
        val phase: ConnectAutoSavePhase,
        val title: String,
        val detail: String,
        val runDirPath: String?,
    )
}
