/*
 * Runs an automatic save after a device connects: it waits for the device to be idle, makes sure
 * full session data is downloaded, and then writes an ECL config dump and/or report files in each
 * chosen format into per-format folders under an autosave root. Three entry points feed it: serial
 * changes, USB path list changes and forced runs. They pick either a single-device run or a queued
 * multi-device run that switches through every enumerated USB HID path, and both kinds launch one
 * job that funnels into runPipeline. Progress and outcomes go to a StateFlow through setProgress
 * and finish, and finish also schedules the banner to clear. Sets of handled serials and paths
 * keep a device from being processed twice until the entry points reset them.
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
import com.garvimex.ui.report.ReportExportKind
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * After Connect: optional full sync → ECL dump and/or report export.
 * Report files are written on the IO dispatcher.
 */
object ConnectAutoSaveController {

    /**
     * A SupervisorJob keeps one failed child from cancelling the scope for later runs.
     * Main.immediate runs launched code at once when the caller is already on the main thread, so
     * state changes made before the first suspension are visible right away.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The default ConnectAutoSaveUiState is the empty, idle banner. setProgress and finish replace
     * the whole value rather than copying it, except where runDirPath is carried over explicitly.
     */
    private val _uiState = MutableStateFlow(ConnectAutoSaveUiState())
    val uiState: StateFlow<ConnectAutoSaveUiState> = _uiState.asStateFlow()

    /**
     * Holds the single current run. Every entry point checks isActive before starting another run,
     * and cancelActiveRun or suppressForTrainingDemo cancel it and null it out.
     */
    private var runJob: Job? = null
    /** Clears the banner after a terminal state; cancelled when a new run starts or on dismiss. */
    private var clearJob: Job? = null

    /** Last serial we ran for (or acknowledged) in single-device mode. */
    private var handledSerial: Int? = null
    /**
     * Serial the current run is working on. A repeated notification for this serial is ignored,
     * and a null serial cancels the run only while this is set. It is cleared when a run ends
     * without being cancelled.
     */
    private var activeSerial: Int? = null

    /** USB HID paths already handled in the current “all devices” queue. */
    private val handledPaths = mutableSetOf<String>()
    /** Serials already processed; prevents running the same device again. */
    private val handledSerials = mutableSetOf<Int>()
    /**
     * True from startMultiDeviceRun until its loop ends or is cancelled. While it is set, serial
     * notifications are ignored, because the loop's own path switching changes the connected
     * serial.
     */
    private var multiDeviceRunActive = false
    /** Set when USB paths update mid-run so the loop does not exit before switching to new devices. */
    private var multiQueueDirty = false
    /** Per-path prepare failures in current multi run (skip after threshold to avoid infinite churn). */
    private val multiPathFailCounts = mutableMapOf<String, Int>()

    /**
     * Ten minutes. It is the upper bound for every long wait here (serial, idle, busy and
     * loading), not only for downloads.
     */
    private const val DOWNLOAD_TIMEOUT_MS = 600_000L
    /**
     * How long a terminal banner stays before finish's timer resets it to idle.
     */
    private const val BANNER_CLEAR_MS = 12_000L
    /**
     * Pause after a device turns idle on a new path, before the path and serial are checked again.
     */
    private const val MULTI_SWITCH_SETTLE_MS = 700L
    /**
     * How long pollNextUsbPath keeps looking for late path updates before it reports an empty
     * queue.
     */
    private const val MULTI_QUEUE_GRACE_MS = 1_200L
    /**
     * With 3, a path is given up on its third failed switch or serial wait in the same multi run.
     */
    private const val MULTI_PATH_MAX_FAILS = 3

    /**
     * The checks run in priority order. Mass config writes and a running multi loop win first,
     * then the training demo, then all-USB mode, which delegates to the path handler. Only after
     * that does single-device logic apply.
     */
    fun onDeviceSerialChanged(manager: DeviceGateway, serial: Int?) {
        val tag = "ConnectAutoSave"
        val enabled = ConnectAutoSavePrefs.isEnabled
        AppLogger.info(tag, "onSerial serial=$serial enabled=$enabled handled=$handledSerial active=$activeSerial multi=$multiDeviceRunActive jobActive=${runJob?.isActive == true}")
        // A mass config write drives devices itself, so serial changes during it must not start a
        // save.
        if (MassConfigWriteController.isActive) {
            AppLogger.info(tag, "onSerial ignored during mass config write")
            return
        }
        if (multiDeviceRunActive) {
            AppLogger.info(tag, "onSerial ignored during multi-device run")
            return
        }
        // Suppressing here also cancels any run and clears handled state, so nothing carries over
        // once the demo ends.
        if (manager.trainingDemoIsActive.value) {
            AppLogger.info(tag, "skip: training demo active")
            suppressForTrainingDemo()
            return
        }

        // In all-USB mode the serial is ignored, and the current path list decides what to run.
        if (ConnectAutoSavePrefs.autoSaveAllUsbDevices()) {
            onUsbPathsChanged(manager, manager.ecl.usbHidPaths.value)
            return
        }

        // Disconnect: only handledSerial is cleared. handledSerials still holds the serial, so the
        // same device stays skipped until forceRun or an empty path list clears the set.
        if (serial == null) {
            handledSerial = null
            if (runJob?.isActive == true && activeSerial != null) {
                cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT))
            }
            return
        }

        if (!ConnectAutoSavePrefs.isEnabled) {
            AppLogger.info(tag, "skip: prefs disabled")
            return
        }

        // A serial is skipped if it matches either the last handled serial or any serial in the
        // set. The set survives disconnects in single mode.
        if (handledSerial != null && handledSerial == serial || handledSerials.contains(serial)) {
            AppLogger.info(tag, "skip: already handled SN$serial")
            return
        }

        // A new notification for the serial already being saved is a no-op. A different serial
        // cancels the old run with a device-changed banner before the new run starts.
        if (runJob?.isActive == true) {
            if (activeSerial == serial) return
            cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DEVICE_CHANGED))
        }

        startSingleRun(manager, serial)
    }

    /**
     * “All connected USB devices” mode: queues a multi-device run for paths not handled yet.
     */
    fun onUsbPathsChanged(manager: DeviceGateway, paths: List<String>) {
        // Prefs are read on each call, so toggling all-USB mode takes effect at the next path
        // update.
        val tag = "ConnectAutoSave"
        val count = paths.size
        val enabled = ConnectAutoSavePrefs.isEnabled
        val allUsb = ConnectAutoSavePrefs.autoSaveAllUsbDevices()
        val knownCount = handledPaths.size
        AppLogger.info(
            tag,
            "onPaths size=$count enabled=$enabled allUsb=$allUsb handledPaths=$knownCount multi=$multiDeviceRunActive jobActive=${runJob?.isActive == true}",
        )
        // Same guard as for serial changes. Path updates caused by a mass write must not queue
        // saves.
        if (MassConfigWriteController.isActive) {
            AppLogger.info(tag, "onPaths ignored during mass config write")
            return
        }
        if (manager.trainingDemoIsActive.value) {
            suppressForTrainingDemo()
            return
        }
        // In single-device mode, path updates are handled only through serial notifications.
        if (!ConnectAutoSavePrefs.autoSaveAllUsbDevices()) return

        // The clearing happens before the enabled check, so unplugging everything resets state
        // even when auto-save is off.
        if (paths.isEmpty()) {
            // No USB devices left: forget handled state and stop any running save.
            handledPaths.clear()
            handledSerials.clear()
            handledSerial = null
            if (runJob?.isActive == true) {
                cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT))
            }
            return
        }

        // Forgets handled paths that were unplugged, so a device plugged back into the same path
        // counts as pending again. Example: handled {A,B} and paths [A,C] leave handled {A}, and
        // pending becomes [C].
        handledPaths.retainAll(paths.toSet())

        if (!ConnectAutoSavePrefs.isEnabled) return

        val pending = paths.filter { !handledPaths.contains(it) }
        if (pending.isEmpty()) {
            AppLogger.info(tag, "onPaths: nothing pending")
            return
        }

        // A running multi loop is not restarted. Marking the queue dirty makes pollNextUsbPath
        // re-read the paths before it decides the queue is empty. A running single run is
        // cancelled and replaced by a multi run.
        if (runJob?.isActive == true) {
            if (multiDeviceRunActive) {
                multiQueueDirty = true
                AppLogger.info(tag, "onPaths: multi run active, marked dirty pending=${pending.size}")
                return
            }
            cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DEVICE_CHANGED))
        }

        startMultiDeviceRun(manager)
    }

    /**
     * Runs on demand even for devices already handled, since it clears the handled state first.
     * Unlike the automatic paths, it reports each reason for not running as a Failed banner.
     */
    fun forceRun(manager: DeviceGateway, serial: Int?) {
        if (manager.trainingDemoIsActive.value) {
            AppLogger.info("ConnectAutoSave", "forceRun skip: training demo active")
            return
        }
        if (!ConnectAutoSavePrefs.isEnabled) {
            AppLogger.info("ConnectAutoSave", "forceRun: prefs disabled")
            finish(
                ConnectAutoSavePhase.Failed,
                I18n.deviceString(TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_PREFS_OFF),
                null,
            )
            return
        }
        // Any current run is cancelled with a device-changed banner before the new one starts.
        if (runJob?.isActive == true) cancelActiveRun(I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_DEVICE_CHANGED))

        // All-USB mode forgets every handled path, serial and failure count, so each enumerated
        // device is processed again.
        if (ConnectAutoSavePrefs.autoSaveAllUsbDevices()) {
            handledPaths.clear()
            handledSerials.clear()
            multiPathFailCounts.clear()
            handledSerial = null
            if (manager.ecl.usbHidPaths.value.isEmpty()) {
                finish(
                    ConnectAutoSavePhase.Failed,
                    I18n.deviceString(TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_NO_DEVICE),
                    null,
                )
                return
            }
            startMultiDeviceRun(manager)
            return
        }

        // In single mode the caller's serial is required. Without it, the missing device is
        // reported.
        if (serial == null) {
            AppLogger.info("ConnectAutoSave", "forceRun: no USB device")
            finish(
                ConnectAutoSavePhase.Failed,
                I18n.deviceString(TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_NO_DEVICE),
                null,
            )
            return
        }
        // Both handled markers are cleared, so startSingleRun cannot be blocked by an earlier run
        // of this serial.
        handledSerial = null
        handledSerials.clear()
        startSingleRun(manager, serial)
    }

    /**
     * Unlike cancelActiveRun, this cancels without calling finish, so no Failed banner appears.
     * Instead the UI goes straight back to the idle state.
     */
    fun suppressForTrainingDemo() {
        if (runJob?.isActive == true) {
            runJob?.cancel()
            runJob = null
            activeSerial = null
        }
        multiDeviceRunActive = false
        multiQueueDirty = false
        // Mark the demo serial as handled so the training demo never triggers an auto-save.
        handledSerial = 900001
        handledSerials.clear()
        handledSerials.add(900001)
        // Path and failure bookkeeping is dropped, so after the demo the all-USB queue starts from
        // the current path list.
        handledPaths.clear()
        multiPathFailCounts.clear()
        clearJob?.cancel()
        _uiState.value = ConnectAutoSaveUiState()
    }

    /**
     * Records the serial as handled without running anything, so later notifications for it are
     * skipped. runJob is left untouched.
     */
    fun acknowledgeCurrentDevice(serial: Int?) {
        handledSerial = serial
        if (serial != null) handledSerials.add(serial)
        activeSerial = null
    }

    /** Marks the currently connected USB devices as handled so they are not auto-saved again. */
    fun acknowledgeConnectedUsb(manager: DeviceGateway) {
        // Every currently enumerated path is marked handled, and only the connected device's
        // serial is kept in handledSerials. Other serials seen earlier are forgotten.
        val paths = manager.ecl.usbHidPaths.value
        handledPaths.clear()
        handledPaths.addAll(paths)
        handledSerials.clear()
        multiPathFailCounts.clear()
        val sn = manager.device?.serialNumber
        if (sn != null) handledSerials.add(sn)
        handledSerial = sn
        activeSerial = null
        AppLogger.info(
            "ConnectAutoSave",
            "acknowledgeConnectedUsb paths=${paths.size} sn=$sn",
        )
    }

    /**
     * Marks the serial handled before launching, so notifications that arrive while the run is in
     * progress are skipped.
     */
    private fun startSingleRun(manager: DeviceGateway, serial: Int) {
        // This second guard covers callers like forceRun that reach here without the demo check in
        // onDeviceSerialChanged.
        if (manager.trainingDemoIsActive.value || serial == 900001) {
            AppLogger.info("ConnectAutoSave", "startRun blocked: training demo SN$serial")
            suppressForTrainingDemo()
            return
        }
        handledSerial = serial
        handledSerials.add(serial)
        activeSerial = serial
        // Clearing the multi flag lets serial notifications be handled again during a single run.
        // Cancelling clearJob stops an old banner timer from wiping the new progress.
        multiDeviceRunActive = false
        clearJob?.cancel()
        AppLogger.info("ConnectAutoSave", "startSingleRun SN$serial")
        runJob = scope.launch {
            // The language is captured at launch, so the crash banner uses the same language as
            // the pipeline's own messages.
            val lang = UiLanguagePrefs.language()
            try {
                val pipeline = runPipeline(manager, serial, deviceLabel = null)
                finish(pipeline.phase, pipeline.title, pipeline.detail, pipeline.runDirPath)
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than shown as a failure. The code that cancelled
                // the run has already set the banner.
                throw e
            } catch (e: Throwable) {
                AppLogger.error("ConnectAutoSave", "run crashed", e)
                // On a crash, the run directory already published by runPipeline is kept, so the
                // banner can still point at partial output.
                finish(
                    ConnectAutoSavePhase.Failed,
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    e.message.orEmpty(),
                    _uiState.value.runDirPath,
                )
            } finally {
                // A cancelled run leaves the state to whoever cancelled it.
                if (isActive) activeSerial = null
            }
        }
    }

    private fun startMultiDeviceRun(manager: DeviceGateway) {
        if (manager.trainingDemoIsActive.value) {
            suppressForTrainingDemo()
            return
        }
        // The dirty flag is reset because this loop reads the current paths itself on its first
        // poll.
        multiDeviceRunActive = true
        multiQueueDirty = false
        clearJob?.cancel()
        AppLogger.info("ConnectAutoSave", "startMultiDeviceRun")
        runJob = scope.launch {
            val lang = UiLanguagePrefs.language()
            // Pairs each processed serial with its pipeline result, for the combined banner built
            // in finishMultiSummary.
            val results = mutableListOf<Pair<Int, PipelineResult>>()
            var lastRunDir: String? = null
            // Passed to awaitReadySerialOnPath so that a serial still reported from the previous
            // device just after a switch is not taken as the new one.
            var previousSerial: Int? = null
            try {
                var nextPath = pollNextUsbPath(manager)
                while (nextPath != null) {
                    val path = nextPath
                    // A failed switch counts against the path. pollNextUsbPath returns the same
                    // path again, because it is still unhandled. Example: path A fails its switch
                    // twice (count 2) and is retried; the third failure marks it handled, and the
                    // loop moves on.
                    if (!ensureActiveUsbPath(manager, path)) {
                        notePathPrepareFailed(path)
                        nextPath = pollNextUsbPath(manager)
                        continue
                    }
                    val readySerial = awaitReadySerialOnPath(manager, path, previousSerial)
                    if (readySerial == null) {
                        notePathPrepareFailed(path)
                        nextPath = pollNextUsbPath(manager)
                        continue
                    }
                    // The path is marked handled only once a serial is confirmed, and its failure
                    // count is reset.
                    handledPaths.add(path)
                    multiPathFailCounts.remove(path)
                    // The same serial seen on another path, or one finished earlier, is skipped
                    // without running the pipeline again.
                    if (handledSerials.contains(readySerial)) {
                        AppLogger.info("ConnectAutoSave", "multi: skip $path, SN$readySerial already handled")
                        nextPath = pollNextUsbPath(manager)
                        continue
                    }
                    handledSerial = readySerial
                    handledSerials.add(readySerial)
                    activeSerial = readySerial
                    AppLogger.info("ConnectAutoSave", "multi: ready SN$readySerial on $path")
                    // Pipeline results never throw for ordinary failures. A failed device is
                    // recorded, and the loop continues with the next path.
                    val dir = runPipeline(manager, readySerial, deviceLabel = null)
                    results += readySerial to dir
                    // Keeps the most recent non-null run directory, so a later device that failed
                    // before choosing one does not erase it.
                    lastRunDir = dir.runDirPath ?: lastRunDir
                    previousSerial = readySerial
                    AppLogger.info("ConnectAutoSave", "multi: SN$readySerial -> ${dir.phase}")
                    nextPath = pollNextUsbPath(manager)
                }
                finishMultiSummary(lang, results, lastRunDir)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AppLogger.error("ConnectAutoSave", "multi run crashed", e)
                finish(
                    ConnectAutoSavePhase.Failed,
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    e.message.orEmpty(),
                    lastRunDir ?: _uiState.value.runDirPath,
                )
            } finally {
                // A cancelled run leaves the state to whoever cancelled it.
                if (isActive) {
                    multiDeviceRunActive = false
                    activeSerial = null
                }
            }
        }
    }

    /** Next unhandled USB path; waits a short grace period for late path updates. */
    private suspend fun pollNextUsbPath(manager: DeviceGateway): String? {
        // Prunes handled paths and failure counts to the current enumeration. It then returns the
        // first unhandled path in enumeration order, or null when there are no paths at all.
        fun nextOrNull(): String? {
            val paths = manager.ecl.usbHidPaths.value
            if (paths.isEmpty()) return null
            handledPaths.retainAll(paths.toSet())
            multiPathFailCounts.keys.retainAll(paths.toSet())
            return paths.firstOrNull { !handledPaths.contains(it) }
        }

        // Before waiting, it checks once directly and once more if a path update arrived while the
        // previous device was being saved.
        nextOrNull()?.let { return it }
        if (multiQueueDirty) {
            multiQueueDirty = false
            nextOrNull()?.let { return it }
        }
        // Polls every 150 ms for up to 1.2 s. The loop therefore ends only after no new unhandled
        // path has appeared for the whole grace period.
        val deadline = System.currentTimeMillis() + MULTI_QUEUE_GRACE_MS
        while (System.currentTimeMillis() < deadline) {
            if (multiQueueDirty) {
                multiQueueDirty = false
                nextOrNull()?.let { return it }
            }
            delay(150)
            nextOrNull()?.let { return it }
        }
        // A final read after the deadline catches an update that landed during the last delay.
        return nextOrNull()
    }

    /**
     * Returns true when the path is abandoned. It then counts as handled for the rest of the multi
     * run, or until it is unplugged and retainAll drops it.
     */
    private fun notePathPrepareFailed(path: String): Boolean {
        val n = (multiPathFailCounts[path] ?: 0) + 1
        multiPathFailCounts[path] = n
        if (n < MULTI_PATH_MAX_FAILS) return false
        AppLogger.warn(
            "ConnectAutoSave",
            "multi: giving up on $path after $n prepare fails",
        )
        handledPaths.add(path)
        multiPathFailCounts.remove(path)
        return true
    }

    /** Switches to [path] if it is enumerated and waits until it becomes the active path. */
    private suspend fun ensureActiveUsbPath(manager: DeviceGateway, path: String): Boolean {
        // A path that has disappeared fails at once and counts toward the path's failure limit.
        if (!manager.ecl.usbHidPaths.value.contains(path)) {
            return false
        }
        val active = manager.ecl.activeUsbHidPath.value
        if (active == path) return true
        AppLogger.info("ConnectAutoSave", "multi: switch to $path")
        // The switch call's result is only logged. Success is judged by whether activeUsbHidPath
        // actually becomes the target path.
        val okReq = try {
            manager.instrument.switchActiveUsbDeviceSuspend(path)
        } catch (e: Throwable) {
            AppLogger.error("ConnectAutoSave", "multi: switch failed", e)
            false
        }
        // Polls every 200 ms for up to 30 s. withTimeoutOrNull yields null on timeout, so the ==
        // true comparison turns a timeout into false.
        val became = withTimeoutOrNull(30_000L) {
            while (manager.ecl.activeUsbHidPath.value != path) {
                delay(200)
            }
            true
        } == true
        if (!became) {
            AppLogger.warn(
                "ConnectAutoSave",
                "multi: active path not $path (ok=$okReq active=${manager.ecl.activeUsbHidPath.value})",
            )
        }
        return became
    }

    /**
     * After switching to [path], waits for its serial and an idle manager; returns null if the
     * active path or device changed meanwhile, or if the serial equals [previousSerial].
     */
    private suspend fun awaitReadySerialOnPath(
        manager: DeviceGateway,
        path: String,
        previousSerial: Int? = null,
    ): Int? {
        val serial = awaitSerialOnPath(manager, path, previousSerial) ?: return null
        // A device that never turns idle only gets a warning. The checks after the settle delay
        // still decide whether it is used.
        if (!awaitManagerIdle(manager, serial)) {
            AppLogger.warn("ConnectAutoSave", "multi: SN$serial not idle after switch")
        }
        // After the settle pause, the path and serial are checked again, because a switch can
        // still be completing. Any mismatch returns null, and the caller counts it as a path
        // failure.
        delay(MULTI_SWITCH_SETTLE_MS)
        if (manager.ecl.activeUsbHidPath.value != path) {
            return null
        }
        if (manager.device?.serialNumber != serial) return null
        if (previousSerial != null && serial == previousSerial) return null
        return serial
    }

    /** Waits until [path] is active and the device reports a serial other than [rejectSerial]. */
    private suspend fun awaitSerialOnPath(
        manager: DeviceGateway,
        path: String,
        rejectSerial: Int? = null,
    ): Int? {
        // Polls every 250 ms and returns the first serial seen while the path is active. Null
        // means the ten-minute bound expired.
        return withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) {
            while (true) {
                val onPath = manager.ecl.activeUsbHidPath.value == path
                val sn = manager.device?.serialNumber
                if (onPath && sn != null && (rejectSerial == null || sn != rejectSerial)) {
                    return@withTimeoutOrNull sn
                }
                delay(250)
            }
        }
    }

    /** Block until the manager is idle; optionally require a specific [expectSerial] session. */
    private suspend fun awaitManagerIdle(manager: DeviceGateway, expectSerial: Int? = null): Boolean {
        // Idle means the device manager is not locked, not loading, not resetting, and a device is
        // present. While expectSerial is given, a different or missing serial keeps it waiting
        // instead of failing.
        val ok = withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) {
            while (true) {
                val lock = manager.deviceManagerDebugUi.value.isDmLocked
                val loading = manager.isLoadingState.value
                val rst = manager.resetInProgress.value
                val d = manager.device
                if (expectSerial != null && d?.serialNumber != expectSerial) {
                    delay(300)
                    continue
                }
                if (!lock && !loading && !rst && d != null) return@withTimeoutOrNull true
                delay(300)
            }
        }
        return ok == true
    }

    /**
     * Combines the per-device results into one banner, in the language captured when the multi run
     * started.
     */
    private fun finishMultiSummary(
        lang: AppLanguage,
        results: List<Pair<Int, PipelineResult>>,
        lastRunDir: String?,
    ) {
        // When no device was processed, the phase is Skipped. finish resets the UI to idle at
        // once, so no banner is shown.
        if (results.isEmpty()) {
            finish(ConnectAutoSavePhase.Skipped, "", "", null, autoClear = false)
            return
        }
        // A Succeeded device plus a Failed one gives Partial; Partial alone gives Partial. A
        // device that was Skipped counts as neither success nor partial, so only Skipped and
        // Failed results together give Failed.
        val ok = results.any { it.second.phase == ConnectAutoSavePhase.Succeeded || it.second.phase == ConnectAutoSavePhase.Partial }
        val allOk = results.all { it.second.phase == ConnectAutoSavePhase.Succeeded }
        val phase = when {
            allOk -> ConnectAutoSavePhase.Succeeded
            ok -> ConnectAutoSavePhase.Partial
            else -> ConnectAutoSavePhase.Failed
        }
        val titleKey = when (phase) {
            ConnectAutoSavePhase.Succeeded -> TrKey.CONNECT_AUTOSAVE_DONE_TITLE
            ConnectAutoSavePhase.Partial -> TrKey.CONNECT_AUTOSAVE_PARTIAL_TITLE
            else -> TrKey.CONNECT_AUTOSAVE_FAILED_TITLE
        }
        // Each device contributes its detail, or its title when the detail is blank, joined as
        // "SN<a>: … · SN<b>: …".
        val detail = results.joinToString(" · ") { (sn, r) ->
            val part = r.detail.ifBlank { r.title }
            "SN$sn: $part"
        }
        finish(phase, I18n.string(lang, titleKey), detail, lastRunDir)
        AppLogger.info("ConnectAutoSave", "multi $phase: $detail")
    }

    /**
     * The cancelled job's catch rethrows and its finally skips cleanup. This method therefore
     * resets the shared flags itself and sets the Failed banner, keeping the last run directory.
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
            _uiState.value.runDirPath,
        )
    }

    /**
     * Runs the steps for one device in order: wait until not busy, confirm the serial, load
     * sessions, pick the output root, write the ECL dump, then export reports. The serial is
     * re-checked before each write. Each early return reports Failed, and the normal path ends in
     * summarize.
     */
    private suspend fun runPipeline(
        manager: DeviceGateway,
        expectSerial: Int,
        deviceLabel: String?,
    ): PipelineResult {
        // Prefixes a label when one is given. Both runners pass null, so messages stay unprefixed.
        fun withDevice(detail: String): String =
            if (deviceLabel.isNullOrBlank()) {
                detail
            } else {
                listOf(deviceLabel, detail).filter { it.isNotBlank() }.joinToString(" · ")
            }

        val lang = UiLanguagePrefs.language()
        val wantEcl = ConnectAutoSavePrefs.autoSaveEcl()
        val formats = orderedFormats(ConnectAutoSavePrefs.formats())
        val wantReports = ConnectAutoSavePrefs.shouldRunReports() && formats.isNotEmpty()
        // When neither the ECL dump nor any report format is wanted, it returns Skipped before
        // touching the device.
        if (!wantEcl && !wantReports) {
            return PipelineResult(ConnectAutoSavePhase.Skipped, "", "", null)
        }

        // Step 1 is always the session download. Example: ECL plus PDF and CSV gives 1 + 1 + 2 = 4
        // steps.
        val stepCount = 1 + (if (wantEcl) 1 else 0) + (if (wantReports) formats.size else 0)
        var step = 1
        setProgress(
            ConnectAutoSavePhase.Downloading,
            title = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_WAITING_DEVICE),
            detail = withDevice(
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_STEP_FMT, step.toString(), stepCount.toString()),
            ),
            stepIndex = step,
            stepTotal = stepCount,
            isBusy = true,
        )
        // yield gives the main thread a turn to publish the waiting state. The short delay follows
        // before the busy polling starts.
        yield()
        delay(400)
        // Fails only if the device stays busy, or stays a different serial, for the whole
        // ten-minute bound.
        if (!waitWhileBusy(manager, expectSerial)) {
            return PipelineResult(
                ConnectAutoSavePhase.Failed,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_BUSY_TIMEOUT)),
                null,
            )
        }
        // The busy wait can succeed and the device change just afterwards, so the serial is
        // confirmed before downloading.
        if (manager.device?.serialNumber != expectSerial) {
            return PipelineResult(
                ConnectAutoSavePhase.Failed,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT)),
                null,
            )
        }

        setProgress(
            ConnectAutoSavePhase.Downloading,
            title = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_DOWNLOADING),
            detail = withDevice(
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_STEP_FMT, step.toString(), stepCount.toString()),
            ),
            stepIndex = step,
            stepTotal = stepCount,
            isBusy = true,
        )
        yield()

        // Null means the sessions are loaded and the serial still matches. Otherwise it is a
        // localized timeout or disconnect text.
        val downloadErr = ensureSessionsLoaded(manager, expectSerial, lang)
        if (downloadErr != null) {
            return PipelineResult(
                ConnectAutoSavePhase.Failed,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                withDevice(downloadErr),
                null,
            )
        }

        // A blank save-dir preference becomes null, so StoragePaths picks its default root.
        val customRoot = ConnectAutoSavePrefs.saveDir().takeIf { it.isNotBlank() }
        // A thrown exception or a null result from the root lookup both end the run with the
        // directory error.
        val runDir = runCatching { StoragePaths.autosaveRootDir(customRoot) }.getOrNull()
            ?: return PipelineResult(
                ConnectAutoSavePhase.Failed,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DIR)),
                null,
            )
        // Publishing the run directory early lets later failure banners, and the crash handler,
        // still show where partial output went.
        _uiState.value = _uiState.value.copy(runDirPath = runDir.absolutePath)

        // eclStatus stays null when ECL is not wanted. summarize treats only true as success.
        var eclStatus: Boolean? = null
        var eclDetail: String? = null
        if (wantEcl) {
            // A missing ECL folder fails the whole run, even though report exports have not been
            // attempted yet.
            val eclDir = StoragePaths.autosaveFormatDir("ECL", customRoot)
                ?: return PipelineResult(
                    ConnectAutoSavePhase.Failed,
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DIR)),
                    runDir.absolutePath,
                )
            step++
            val eclReportSettingsDeviceInfo = manager.device
            val eclDefaultName = ReportExportNaming.defaultReportFileName(
                fileSuffix = "ecl",
                reportName = "",
                deviceInfo = eclReportSettingsDeviceInfo,
                extension = "ecl",
                profile = ReportFileNameProfile.Ecl,
            )
            // The file name is fixed here, so the progress text can show the exact ECL file being
            // written.
            val eclFile = ReportExportNaming.uniqueFileIn(eclDir, eclDefaultName)
            setProgress(
                ConnectAutoSavePhase.SavingEcl,
                title = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_SAVING_ECL),
                detail = withDevice(
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_STEP_FMT, step.toString(), stepCount.toString()) +
                        " · ECL/" + eclFile.name,
                ),
                stepIndex = step,
                stepTotal = stepCount,
                isBusy = true,
                runDirPath = runDir.absolutePath,
            )
            yield()
            if (manager.device?.serialNumber != expectSerial) {
                return PipelineResult(
                    ConnectAutoSavePhase.Failed,
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT)),
                    runDir.absolutePath,
                )
            }
            // Suspends until the ECL save's callback reports success or an error message.
            val eclResult = saveEclSuspend(manager, eclFile)
            eclStatus = eclResult.first
            eclDetail = eclResult.second
            // Only successful saves go to the audit log. Failures are logged as warnings, and
            // their text flows into the summary.
            if (eclResult.first) {
                AppLogger.info("ConnectAutoSave", "ECL saved: ${eclFile.absolutePath}")
                AuditLogger.log(AuditAction.CONNECT_AUTOSAVE, "ecl ${eclFile.absolutePath}")
            } else {
                AppLogger.warn("ConnectAutoSave", "ECL failed: ${eclResult.second}")
            }
        }

        val formatOk = mutableListOf<Pair<ReportExportKind, Boolean>>()
        var reportsSkipped: String? = null

        if (wantReports) {
            if (manager.device?.serialNumber != expectSerial) {
                return PipelineResult(
                    ConnectAutoSavePhase.Failed,
                    I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT)),
                    runDir.absolutePath,
                )
            }
            // When the flow has no value, the manager's data property is used instead.
            val data = manager.dataFlow.value ?: manager.data
            // When the check fails, reports are skipped as a whole, with the check's own message
            // or a generic no-data text.
            val check = checkSessionsForReportExport(data, sidesSelection = null)
            if (!check.ok) {
                reportsSkipped = check.messageKey?.let { I18n.string(lang, it) }
                    ?: I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_NO_REPORT_DATA)
            } else if (data != null) {
                val reportSettingsDeviceInfo = manager.device
                val settings = buildSettings(lang, reportSettingsDeviceInfo)
                // Formats run in the fixed order from orderedFormats. A failure in one format does
                // not stop the ones after it.
                for ((index, kind) in formats.withIndex()) {
                    val folderName = formatFolderName(kind)
                    // A missing format folder records that format as failed without advancing
                    // step. The final step index can then stay below stepCount.
                    val formatDir = StoragePaths.autosaveFormatDir(folderName, customRoot)
                        ?: run {
                            formatOk += kind to false
                            continue
                        }
                    step++
                    val kindLabel = kindLabel(lang, kind)
                    // The Xls kind is written with the xlsx extension, though its folder is named
                    // XLS.
                    val ext = when (kind) {
                        ReportExportKind.Pdf -> "pdf"
                        ReportExportKind.Html -> "html"
                        ReportExportKind.Csv -> "csv"
                        ReportExportKind.Xls -> "xlsx"
                    }
                    val file = ReportExportNaming.uniqueFileIn(
                        formatDir,
                        ReportExportNaming.defaultReportFileName(
                            fileSuffix = ext,
                            reportName = settings.docName,
                            deviceInfo = reportSettingsDeviceInfo,
                            extension = ext,
                            profile = ReportFileNameProfile.AutoSave,
                        ),
                    )
                    setProgress(
                        ConnectAutoSavePhase.Exporting,
                        title = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_EXPORTING_FMT, kindLabel),
                        detail = withDevice(
                            I18n.string(lang, TrKey.CONNECT_AUTOSAVE_STEP_FMT, step.toString(), stepCount.toString()) +
                                " · " +
                                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_EXPORTING_DETAIL_FMT, (index + 1).toString(), formats.size.toString()) +
                                " · $folderName/${file.name}",
                        ),
                        stepIndex = step,
                        stepTotal = stepCount,
                        isBusy = true,
                        currentReportKind = kind,
                        runDirPath = runDir.absolutePath,
                    )
                    yield()
                    // The short delay lets the progress state show before the export occupies the
                    // IO thread.
                    delay(50)
                    if (manager.device?.serialNumber != expectSerial) {
                        return PipelineResult(
                            ConnectAutoSavePhase.Failed,
                            I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                            withDevice(I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT)),
                            runDir.absolutePath,
                        )
                    }
                    // The export runs on the IO dispatcher. Cancellation is rethrown so a
                    // cancelled run stops. Any other error marks only this format as failed.
                    val ok = try {
                        withContext(Dispatchers.IO) {
                            exportReport(kind = kind, data = data, settings = settings, outputFile = file)
                        }
                        true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        AppLogger.error("ConnectAutoSave", "export ${kind.name} failed", e)
                        false
                    }
                    formatOk += kind to ok
                    if (ok) {
                        AuditLogger.log(AuditAction.CONNECT_AUTOSAVE, "${kind.name} ${file.absolutePath}")
                    }
                }
            }
        }

        return summarize(lang, runDir, wantEcl, eclStatus, eclDetail, wantReports, formatOk, reportsSkipped, deviceLabel)
    }

    /**
     * Builds one Boolean per requested item, plus a matching text part. Example: ECL ok, PDF ok,
     * CSV failed gives [true, true, false], which is Partial. No true values give Failed, and so
     * does an empty list.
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
        val parts = mutableListOf<String>()
        val requested = mutableListOf<Boolean>()

        if (wantEcl) {
            val okEcl = eclOk == true
            requested += okEcl
            parts += if (okEcl) {
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_ECL_OK)
            } else {
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_ECL_FAIL, eclDetail ?: "")
            }
        }
        if (wantReports) {
            // Skipped reports count as one failed item, whether skipped for a known reason or
            // because no format could run.
            if (reportsSkipReason != null) {
                requested += false
                parts += I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_REPORTS_SKIP, reportsSkipReason)
            } else if (formatResults.isEmpty()) {
                requested += false
                parts += I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_REPORTS_SKIP, "")
            } else {
                formatResults.forEach { (kind, ok) ->
                    requested += ok
                    parts += if (ok) {
                        I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_FORMAT_OK, kindLabel(lang, kind))
                    } else {
                        I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PART_FORMAT_FAIL, kindLabel(lang, kind))
                    }
                }
            }
        }

        val loggedRuns = requested.any { it }
        val allLogged = requested.isNotEmpty() && requested.all { it }
        val phase = when {
            allLogged -> ConnectAutoSavePhase.Succeeded
            loggedRuns -> ConnectAutoSavePhase.Partial
            else -> ConnectAutoSavePhase.Failed
        }
        val title = when (phase) {
            ConnectAutoSavePhase.Succeeded -> I18n.string(lang, TrKey.CONNECT_AUTOSAVE_DONE_TITLE)
            ConnectAutoSavePhase.Partial -> I18n.string(lang, TrKey.CONNECT_AUTOSAVE_PARTIAL_TITLE)
            else -> I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE)
        }
        val pathLine = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_SAVED_TO_FMT, runDir.absolutePath)
        // Blank parts are dropped, and the saved-to line always comes last.
        var detail = (parts + pathLine).filter { it.isNotBlank() }.joinToString(" · ")
        if (!deviceLabel.isNullOrBlank()) {
            detail = listOf(deviceLabel, detail).joinToString(" · ")
        }
        AppLogger.info("ConnectAutoSave", "$phase: $detail")
        return PipelineResult(
            phase = phase,
            title = title,
            detail = detail,
            runDirPath = runDir.absolutePath,
        )
    }

    /**
     * Report metadata comes from the auto-save prefs, and every table, brief report and chart is
     * switched on. No logo is used, and no side filter is applied.
     */
    private fun buildSettings(
        lang: AppLanguage,
        deviceInfo: Device?,
    ): ReportSettings = ReportSettings(
        docName = ConnectAutoSavePrefs.docName().trim(),
        objectName = ConnectAutoSavePrefs.objName().trim(),
        orgName = ConnectAutoSavePrefs.orgName().trim(),
        executorName = ConnectAutoSavePrefs.resolvedExecutor(),
        needFt4Table = true,
        needFt6Table = true,
        needBriefReport = true,
        needSessionChart = true,
        sidesExported = null,
        logoPng = null,
        deviceInfo = deviceInfo,
        language = lang,
    )

    /**
     * Returns the requested kinds in a fixed Pdf, Html, Csv, Xls order, whatever the set's
     * iteration order. Kinds outside these four are dropped.
     */
    private fun orderedFormats(kinds: Set<ReportExportKind>): List<ReportExportKind> =
        listOf(ReportExportKind.Pdf, ReportExportKind.Html, ReportExportKind.Csv, ReportExportKind.Xls)
            .filter { it in kinds }

    /**
     * Only the spreadsheet label is localized. The other three are fixed acronyms.
     */
    private fun kindLabel(lang: AppLanguage, kind: ReportExportKind): String = when (kind) {
        ReportExportKind.Pdf -> "PDF"
        ReportExportKind.Html -> "HTML"
        ReportExportKind.Csv -> "CSV"
        ReportExportKind.Xls -> I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FORMAT_XLS)
    }

    /** Per-format folder names for auto-save output. */
    private fun formatFolderName(kind: ReportExportKind): String = when (kind) {
        // These names are also shown in the progress detail as the folder before the file name.
        ReportExportKind.Pdf -> "PDF"
        ReportExportKind.Html -> "HTML"
        ReportExportKind.Csv -> "CSV"
        ReportExportKind.Xls -> "XLS"
    }

    /** Makes sure full session data for [serial] is downloaded; returns an error text or null. */
    private suspend fun ensureSessionsLoaded(manager: DeviceGateway, serial: Int, lang: AppLanguage): String? {
        // Both messages use the run's captured language.
        fun timeoutMsg(): String = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DOWNLOAD_TIMEOUT)
        fun disconnectMsg(): String = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_DISCONNECT)

        // Waits out any load already in progress before deciding whether a fresh download is
        // needed.
        if (manager.isLoadingState.value) {
            if (!waitUntilNotLoading(manager, serial)) return timeoutMsg()
        }
        if (manager.device?.serialNumber != serial) return disconnectMsg()

        // A download is requested only when full session data is not cached yet. It is retried
        // once. Each attempt counts as done if the wait succeeds or the cache has filled anyway.
        if (!manager.ecl.isFullSessionDataCached) {
            AppLogger.info("ConnectAutoSave", "requesting getSessions(withData=true)")
            manager.instrument.getSessions(true, null, true)
            if (!waitUntilNotLoading(manager, serial) && !manager.ecl.isFullSessionDataCached) {
                AppLogger.warn("ConnectAutoSave", "getSessions did not complete; retry")
                manager.instrument.getSessions(true, null, true)
                if (!waitUntilNotLoading(manager, serial) && !manager.ecl.isFullSessionDataCached) {
                    return timeoutMsg()
                }
            }
        }

        // The device can change during the download, so the serial is checked again before the
        // data is used.
        if (manager.device?.serialNumber != serial) return disconnectMsg()
        AppLogger.info(
            "ConnectAutoSave",
            "sessions ready fullCache=${manager.ecl.isFullSessionDataCached} dataSessions=${manager.dataFlow.value?.sessions?.size}",
        )
        return null
    }

    /**
     * Waits 300 ms, then up to 3 s for loading to start. If loading never starts, the result is
     * true only if the serial matches and full data is cached. Otherwise it waits up to ten
     * minutes for loading to end, then requires the same serial.
     */
    private suspend fun waitUntilNotLoading(manager: DeviceGateway, expectSerial: Int): Boolean {
        delay(300)
        if (!manager.isLoadingState.value) {
            val startedWithin = withTimeoutOrNull(3_000L) {
                while (!manager.isLoadingState.value) delay(50)
                true
            }
            if (startedWithin == null && !manager.isLoadingState.value) {
                return manager.device?.serialNumber == expectSerial && manager.ecl.isFullSessionDataCached
            }
        }
        val done = withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) {
            while (manager.isLoadingState.value) delay(200)
            true
        }
        return done != null && manager.device?.serialNumber == expectSerial
    }

    /**
     * Like awaitManagerIdle with a required serial, except it does not separately require a
     * non-null device. A missing device fails the serial test and keeps it waiting.
     */
    private suspend fun waitWhileBusy(manager: DeviceGateway, expectSerial: Int): Boolean =
        withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) {
            while (true) {
                val lock = manager.deviceManagerDebugUi.value.isDmLocked
                val loading = manager.isLoadingState.value
                val rst = manager.resetInProgress.value
                val d = manager.device
                if (d?.serialNumber != expectSerial) {
                    delay(300)
                    continue
                }
                if (!lock && !loading && !rst) return@withTimeoutOrNull true
                delay(300)
            }
        } == true

    /**
     * Outcome of one device's pipeline. runDirPath is null when the run failed before an output
     * root was chosen.
     */
    private data class PipelineResult(
        val phase: ConnectAutoSavePhase,
        val title: String,
        val detail: String,
        val runDirPath: String?,
    )

    /**
     * Saves the ECL config to [file] and resumes once it has been saved or has failed.
     */
    private suspend fun saveEclSuspend(manager: DeviceGateway, file: File): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            manager.ecl.saveEclConfigWhenReady(file) { ok, err ->
                if (cont.isActive) cont.resume(ok to err)
            }
        }

    /**
     * Replaces the whole UI state. runDirPath defaults to the current value, so progress updates
     * keep a directory already published.
     */
    private fun setProgress(
        phase: ConnectAutoSavePhase,
        title: String,
        detail: String = "",
        stepIndex: Int = 0,
        stepTotal: Int = 0,
        isBusy: Boolean = true,
        currentReportKind: ReportExportKind? = null,
        runDirPath: String? = _uiState.value.runDirPath,
    ) {
        _uiState.value = ConnectAutoSaveUiState(
            phase = phase,
            title = title,
            detail = detail,
            runDirPath = runDirPath,
            currentReportKind = currentReportKind,
            stepIndex = stepIndex,
            stepTotal = stepTotal,
            isBusy = isBusy,
        )
    }

    /**
     * Terminal states start a 12 s clear timer. The timer resets the banner only if the phase is
     * still the same then, so a newer run's state survives. Skipped resets to idle at once. With
     * autoClear false, other phases stay until dismissed.
     */
    private fun finish(phase: ConnectAutoSavePhase, title: String, detail: String = "", runDirPath: String?, autoClear: Boolean = true) {
        _uiState.value = ConnectAutoSaveUiState(
            phase = phase,
            title = title,
            detail = detail,
            runDirPath = runDirPath,
            currentReportKind = null,
            isBusy = false,
        )
        // Any earlier timer is cancelled, so only the latest terminal state can be auto-cleared.
        clearJob?.cancel()
        if (autoClear && phase != ConnectAutoSavePhase.Idle && phase != ConnectAutoSavePhase.Skipped) {
            clearJob = scope.launch {
                delay(BANNER_CLEAR_MS)
                if (_uiState.value.phase != phase) return@launch
                _uiState.value = ConnectAutoSaveUiState()
            }
        } else if (phase == ConnectAutoSavePhase.Skipped) {
            _uiState.value = ConnectAutoSaveUiState()
        }
    }

    /**
     * Only the banner and its timer are reset. A running job keeps going, and its next progress
     * update shows the banner again.
     */
    fun dismissBanner() {
        clearJob?.cancel()
        _uiState.value = ConnectAutoSaveUiState()
    }
}
