/*
 * Runs one auto-save pipeline for a serial and passes its outcome to finish; any other exception
 * becomes a Failed result with a localized generic message.
 */
package com.garvimex.connect

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.DeviceGateway
import com.garvimex.logging.AppLogger
import java.util.concurrent.CancellationException

internal suspend fun startSingleRun(
    manager: DeviceGateway,
    serial: Int,
) {
    try {
        val outcome = ConnectAutoSaveController.runPipeline(manager, serial, null)
        ConnectAutoSaveController.finish(outcome.phase, outcome.title, outcome.detail, outcome.runDirPath)
    } catch (e: CancellationException) {
        AppLogger.info("ConnectAutoSave", "run cancelled SN$serial")
        throw e
    } catch (e: Exception) {
        AppLogger.error("ConnectAutoSave", "pipeline failed", e)
        ConnectAutoSaveController.finish(
            ConnectAutoSavePhase.Failed,
            I18n.deviceString(TrKey.CONNECT_AUTOSAVE_FAILED_TITLE),
            I18n.deviceString(TrKey.CONNECT_AUTOSAVE_ERR_GENERIC, e.message.orEmpty()),
            null,
        )
    } finally {
        // Runs on every exit, including cancellation, so no serial stays marked active after the
        // run.
        ConnectAutoSaveController.activeSerial = null
    }
}
