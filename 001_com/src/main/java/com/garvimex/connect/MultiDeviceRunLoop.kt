/*
 * Runs auto-save across every attached USB HID device in turn. Each pass polls an unhandled path,
 * makes it the gateway's active path and waits for a ready serial on it. It then runs the
 * controller's pipeline and records the path and serial as handled. Progress and bookkeeping live
 * in members it shares with the controller, such as handledPaths, handledSerials,
 * multiPathFailCounts, activeSerial and multiQueueDirty. The loop ends with a summary when
 * auto-save-all is turned off or no path is left, and a fresh run starts if unhandled paths remain
 * afterwards.
 */
package com.garvimex.connect

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.DeviceGateway
import com.garvimex.logging.AppLogger
import com.garvimex.training.TrainingDemoConstants
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

/**
 * Core loop: poll next USB path → prepare device → [ConnectAutoSaveController.runPipeline] → mark handled → repeat.
 */
internal suspend fun ConnectAutoSaveController.multiDeviceRunLoop(manager: DeviceGateway) {
    val lang = UiLanguagePrefs.language()
    // Serial-to-result pairs in completion order; its size plus one is the device number shown for
    // the current device.
    val deviceResults = mutableListOf<Pair<Int, ConnectAutoSaveController.PipelineResult>>()
    // Latest non-null run directory, reused in failure results and the summaries.
    var lastRunDir: String? = null
    try {
        while (true) {
            // Preferences are re-read on every pass, so turning either off stops before the next
            // device and still summarises the devices finished so far.
            if (!(ConnectAutoSavePrefs.isEnabled() && ConnectAutoSavePrefs.autoSaveAllUsbDevices())) {
                finishMultiSummary(lang, deviceResults, lastRunDir)
                break
            }
            val path = pollNextUsbPath(manager)
            if (path == null) {
                finishMultiSummary(lang, deviceResults, lastRunDir)
                break
            }
            val pathsSnapshot = manager.ecl.usbHidPaths.value
            val pendingRemaining = pathsSnapshot.count { it !in handledPaths }
            val deviceNum = deviceResults.size + 1
            // Example: two devices done and five paths in the snapshot with three unhandled (the
            // current one included) gives "3 of 5". The floor of 1 avoids "of 0" when the snapshot
            // is empty.
            val totalDevices = (deviceResults.size + pendingRemaining).coerceAtLeast(1)
            val deviceNumLine = I18n.string(
                lang,
                TrKey.CONNECT_AUTOSAVE_DEVICE_FMT,
                deviceNum.toString(),
                totalDevices.toString(),
            )
            setProgress(
                ConnectAutoSavePhase.Downloading,
                I18n.string(lang, TrKey.CONNECT_AUTOSAVE_WAITING_DEVICE),
                deviceNumLine,
                busy = true,
            )
            yield()

            val previousSerial = manager.device?.serialNumber
            val previousPath = manager.ecl.activeUsbHidPath.value
            // Only when moving away from a different active path: pause 700 ms, then wait for the
            // previous serial to go idle. A timeout is only logged and the switch goes ahead.
            if (previousSerial != null && previousPath != null && previousPath != path) {
                delay(700L)
                if (!awaitManagerIdle(manager, previousSerial)) {
                    AppLogger.warn("ConnectAutoSave", "multi: previous device SN$previousSerial not idle before switch")
                }
            }
            val pathChanged = previousPath != path

            // Two attempts, 700 ms apart. If both fail, the path is left out of handledPaths here
            // and polling resumes.
            if (!ensureActiveUsbPath(manager, path)) {
                AppLogger.warn("ConnectAutoSave", "multi: switch/ready failed for $path, retry")
                delay(700L)
                if (!ensureActiveUsbPath(manager, path)) {
                    AppLogger.warn("ConnectAutoSave", "multi: switch failed twice for $path")
                    // When notePathPrepareFailed returns false, the queue is flagged dirty and the
                    // loop waits 1200 ms before polling again.
                    if (!notePathPrepareFailed(path)) {
                        multiQueueDirty = true
                        delay(1200L)
                    }
                    continue
                }
            }

            // The earlier serial is passed only after a path change; on the same path null is
            // passed.
            val serial = awaitReadySerialOnPath(
                manager = manager,
                path = path,
                previousSerial = if (pathChanged) previousSerial else null,
            )
            if (serial == null) {
                AppLogger.warn("ConnectAutoSave", "multi: no ready serial for $path, retry later")
                if (!notePathPrepareFailed(path)) {
                    multiQueueDirty = true
                    delay(1200L)
                }
                continue
            }

            // Sentinel serial: mark the path handled without running the pipeline
            if (serial == TrainingDemoConstants.SERIAL) {
                handledPaths.add(path)
                multiPathFailCounts.remove(path)
                continue
            }

            if (serial in handledSerials) {
                // Right after a switch, reading the previous device's serial on the new path
                // counts as stale and is retried rather than marked handled.
                if (pathChanged && previousSerial != null && serial == previousSerial) {
                    AppLogger.warn(
                        "ConnectAutoSave",
                        "multi: stale SN$serial after switch to $path, waiting",
                    )
                    if (!notePathPrepareFailed(path)) {
                        multiQueueDirty = true
                        delay(1200L)
                    }
                    continue
                }
                // A serial already processed via another path marks this path handled without a
                // second pipeline run.
                AppLogger.info("ConnectAutoSave", "multi: SN$serial already handled")
                handledPaths.add(path)
                multiPathFailCounts.remove(path)
                continue
            }

            multiPathFailCounts.remove(path)
            activeSerial = serial
            handledSerial = serial
            AppLogger.info("ConnectAutoSave", "multi: pipeline SN$serial ($deviceNumLine)")

            val result = try {
                runPipeline(manager, serial, deviceNumLine)
            } catch (e: Exception) {
                // Cancellation is rethrown so the run can be stopped; any other error becomes a
                // Failed result and the loop moves on.
                if (e is CancellationException) throw e
                AppLogger.error("ConnectAutoSave", "multi pipeline failed SN$serial", e)
                ConnectAutoSaveController.PipelineResult(
                    phase = ConnectAutoSavePhase.Failed,
                    title = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                    detail = I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_GENERIC, e.message ?: ""),
                    runDirPath = lastRunDir,
                )
            }

            val settled = awaitManagerIdle(manager, serial)
            if (!settled) {
                AppLogger.warn("ConnectAutoSave", "multi: SN$serial still busy after pipeline; settling anyway")
            }
            delay(700L)

            // Path and serial are recorded only after the idle wait and the 700 ms pause.
            handledPaths.add(path)
            handledSerials.add(serial)
            multiPathFailCounts.remove(path)
            deviceResults.add(serial to result)
            result.runDirPath?.let { lastRunDir = it }

            activeSerial = null

            val pendingNow = manager.ecl.usbHidPaths.value.count { it !in handledPaths }
            AppLogger.info(
                "ConnectAutoSave",
                "multi: done SN$serial phase=${result.phase}; pending=$pendingNow",
            )
        }
    } catch (e: Exception) {
        // A non-cancellation error that escapes the loop ends the whole run through finish with
        // Failed instead of a summary.
        if (e is CancellationException) {
            AppLogger.info("ConnectAutoSave", "multi run cancelled")
            throw e
        }
        AppLogger.error("ConnectAutoSave", "multi run failed", e)
        finish(
            ConnectAutoSavePhase.Failed,
            I18n.string(lang, TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
            I18n.string(lang, TrKey.CONNECT_AUTOSAVE_ERR_GENERIC, e.message ?: ""),
            lastRunDir,
        )
    } finally {
        // Runs on every exit, cancellation included, and clears the flag before the restart check
        // below.
        multiDeviceRunActive = false
        activeSerial = null
    }

    // Reached only on a normal or failed end, since cancellation rethrows. Paths that arrived
    // during the run and remain unhandled start a new run unless a setting is off or the training
    // demo is active.
    val leftover = manager.ecl.usbHidPaths.value.filter { it !in handledPaths }
    if (leftover.isNotEmpty() &&
        ConnectAutoSavePrefs.isEnabled() &&
        ConnectAutoSavePrefs.autoSaveAllUsbDevices() &&
        !manager.trainingDemoIsActive.value
    ) {
        AppLogger.info("ConnectAutoSave", "multi: leftover ${leftover.size} after finish, restarting")
        startMultiDeviceRun(manager)
    }
}
