/*
 * Runs the auto-save pipeline once for a serial and reports its result through finish. Any other
 * exception becomes a Failed phase with a localized message.
 */
package com.garvimex.connect

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.DeviceGateway
import com.garvimex.logging.AppLogger
import java.util.concurrent.CancellationException

private suspend fun startSingleRun(manager: DeviceGateway, serial: Int) {
                try {
                    val r = ConnectAutoSaveController.runPipeline(manager, serial, null)
                    ConnectAutoSaveController.finish(r.phase, r.title, r.detail, runDirPath = r.runDirPath)
                } catch (ce: CancellationException) {
                    // Cancellation is only logged and rethrown, so finish is skipped and the
                    // coroutine stays cancelled.
                    AppLogger.info("ConnectAutoSave", "run cancelled SN$serial")
                    throw ce
                } catch (e: Exception) {
                    AppLogger.error("ConnectAutoSave", "pipeline failed", e)
                    // A null exception message becomes empty text in the detail.
                    ConnectAutoSaveController.finish(
                        ConnectAutoSavePhase.Failed,
                        I18n.deviceString(TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
                        I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_GENERIC, e.message.orEmpty()),
                        null,
                    )
                } finally {
                    // Cleared on every exit, including success, failure and cancellation.
                    ConnectAutoSaveController.activeSerial = null
                }
        }
