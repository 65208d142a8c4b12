package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.logging.AppLogger
import com.garvimex.reports.EclImporter
import com.garvimex.theme.ActionToastController
import java.io.File

/**
 * Opening an .ecl file: the device and sessions from the file become the manager's offline device.
 */
object EclLoadOps {
    fun loadFromFile(env: EclLoadEnvironment, file: File) {
        // A file that cannot be imported leaves the current state untouched and is reported to the
        // user instead of being thrown to the UI caller.
        val imported = try {
            EclImporter.importAll(file)
        } catch (e: Exception) {
            AppLogger.error("EclConfig", "loadEclConfig failed: ${file.name}", e)
            ActionToastController.showError(
                I18n.deviceString(TrKey.OPS_ECL_OPEN_FAILED_FMT, e.message ?: e.javaClass.simpleName),
            )
            return
        }
        env.applyDeviceData(imported.device, imported.data, file.name)
    }
}
