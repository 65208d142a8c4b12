/*
 * Writes a device report of the given kind to the target file through ReportExportController and
 * returns the file that call yields.
 */
package com.garvimex.connect

import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ReportExportController
import com.garvimex.reports.ReportSettings
import com.garvimex.ui.report.ReportExportKind
import java.io.File

        /**
         * The fifth argument, ConnectAutoSavePrefs.xlsFormat(), is evaluated on every call rather
         * than passed in, so callers cannot choose it.
         */
        private suspend fun exportReport(
            kind: ReportExportKind,
            data: DeviceData,
            settings: ReportSettings,
            target: File,
        ): File = ReportExportController.export(
            kind,
            data,
            settings,
            target,
            ConnectAutoSavePrefs.xlsFormat(),
        )
