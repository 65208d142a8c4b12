/*
 * Builds the legacy export plan, then writes it. The streaming path runs only when both time
 * bounds are null. precomputedRows is passed only to the filtered path and is ignored when
 * streaming.
 */
package com.garvimex.reports

import com.garvimex.device.data.DeviceData
import java.io.File

/** Без фильтра по времени пишет потоково, иначе — с фильтрацией строк. */
fun writeLegacyXlsReportJvm(
    data: DeviceData,
    settings: ReportSettings,
    output: File,
    precomputedRows: List<DataRow>? = null,
): File {
    val plan = buildLegacyXlsExportPlan(data, settings)
    return if (plan.timeFilterFrom == null && plan.timeFilterTo == null) {
        writeLegacyXlsStreaming(plan, output)
    } else {
        writeLegacyXlsFiltered(data, settings, output, precomputedRows, plan)
    }
}
