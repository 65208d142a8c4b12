package com.garvimex

import java.io.File

/**
 * Opens the just-saved report in the OS default app. Errors are not thrown:
 * the file is already saved and its path is shown on the report screen.
 */
fun tryOpenExportedReport(file: File) {
    if (!file.isFile) return
    runCatching { openDirectory(file.absolutePath) }
}
