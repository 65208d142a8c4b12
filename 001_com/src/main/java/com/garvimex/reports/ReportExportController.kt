package com.garvimex.reports

import com.garvimex.device.data.DeviceData
import com.garvimex.ui.report.ReportExportKind
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Report export from a coroutine: writing runs on Dispatchers.IO through [ReportExporter]. */
object ReportExportController {
    suspend fun export(
        kind: ReportExportKind,
        data: DeviceData,
        settings: ReportSettings,
        targetFile: File,
        xlsFormat: ReportXlsFormat = ReportXlsFormat.Modern,
    ): File = withContext(Dispatchers.IO) {
        ReportExporter.export(kind, data, settings, targetFile, xlsFormat)
    }
}
