/*
 * Exports a report of the given kind from device data to the target file through
 * ReportExportController and returns the resulting file.
 */
package com.garvimex.connect

import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ReportExportController
import com.garvimex.reports.ReportSettings
import com.garvimex.ui.report.ReportExportKind
import java.io.File

/**
 * The spreadsheet format is read from the auto-save preferences on each call, not taken from
 * settings.
 */
internal suspend fun exportReport(
    kind: ReportExportKind,
    data: DeviceData,
    settings: ReportSettings,
    target: File,
): File = ReportExportController.export(
    kind = kind,
    data = data,
    settings = settings,
    targetFile = target,
    xlsFormat = ConnectAutoSavePrefs.xlsFormat(),
)
