/*
 * Builds a spreadsheet in which column 0 holds metadata lines, one per row, and each session takes
 * its own block of columns: a time column followed by one column per channel. Two writers share
 * the same header layout and metadata helpers. One reads each session's raw channel arrays from
 * the plan, and the other reads filtered rows grouped by session number. Both stream rows in
 * ascending order, write the file, and always dispose the workbook in `finally`.
 */
package com.garvimex.reports

import com.garvimex.device.data.DeviceData
import java.io.File
import java.io.FileOutputStream
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.streaming.SXSSFWorkbook

internal fun writeLegacyXlsStreaming(plan: LegacyXlsExportPlan, output: File): File {
    // Only the last 128 rows stay in memory and older rows are flushed to temporary files, so rows
    // must be created in increasing index order and never revisited.
    val wb = SXSSFWorkbook(null, 128, true, true)
    try {
        val sheet = wb.createSheet(plan.sheetName)
        val dateFmt = legacyFixedDateFormatter()
        // Time strings are computed once per session before the row loop rather than once per
        // cell.
        val timeCache = plan.sessions.associateWith { sess ->
            legacySessionTimeStrings(sess.session, sess.session.measuresCount.toInt(), dateFmt)
        }
        val leftMeta = plan.leftMetaLines()

        val header = sheet.createRow(0)
        writeLegacyLeftMetaCell(header, leftMeta, 0)
        sheet.setColumnWidth(0, 10_000)
        plan.sessions.forEachIndexed { _, sess ->
            val baseCol = sess.legacySheetBaseColumn(plan)
            header.createCell(baseCol).setCellValue("Время.Сессия ${sess.sessionNo}")
            sheet.setColumnWidth(baseCol, 5_000)
            plan.valueHeaders.forEachIndexed { i, title ->
                header.createCell(baseCol + 1 + i).setCellValue(title)
            }
        }

        val cols = plan.channelColumns
        for (pi in 0 until plan.maxPointCount) {
            val row = sheet.createRow(pi + 1)
            writeLegacyLeftMetaCell(row, leftMeta, pi + 1)
            plan.sessions.forEach { sess ->
                if (pi >= sess.session.measuresCount.toInt() || sess.channels.any { pi !in it.indices }) return@forEach
                val baseCol = sess.legacySheetBaseColumn(plan)
                val timeStr = timeCache[sess]!![pi]
                row.createCell(baseCol).setCellValue(timeStr)
                val chArr = sess.channels
                cols.forEachIndexed { k, col ->
                    val raw = chArr[col.rawIndex][pi]
                    val text = formatLegacyXlsChannelValue(raw, plan.deviceType, col.rawIndex)
                    // A null result leaves the cell empty, while `k` keeps later values aligned
                    // under their headers.
                    if (text != null) row.createCell(baseCol + 1 + k).setCellValue(text)
                }
            }
        }
        ensureLegacyLeftMetaRows(sheet, leftMeta, plan.maxPointCount)
        FileOutputStream(output).use { wb.write(it) }
    } finally {
        wb.dispose()
    }
    return output
}

internal fun writeLegacyXlsFiltered(
    data: DeviceData,
    settings: ReportSettings,
    output: File,
    precomputedRows: List<DataRow>?,
    plan: LegacyXlsExportPlan
): File {
    // Passing `precomputedRows` skips collecting the rows a second time.
    val rows = precomputedRows ?: collectRows(data, settings)
    val bySess = rows.groupBy { it.sessionNo }
    val cols = plan.channelColumns
    val dateFmt = legacyFixedDateFormatter()
    val leftMeta = plan.leftMetaLines()
    val wb = SXSSFWorkbook(null, 128, true, true)
    try {
        val sheet = wb.createSheet(plan.sheetName)
        val header = sheet.createRow(0)
        writeLegacyLeftMetaCell(header, leftMeta, 0)
        sheet.setColumnWidth(0, 10_000)
        plan.sessions.forEachIndexed { _, sess ->
            val baseCol = sess.legacySheetBaseColumn(plan)
            header.createCell(baseCol).setCellValue("Время.Сессия ${sess.sessionNo}")
            sheet.setColumnWidth(baseCol, 5_000)
            plan.valueHeaders.forEachIndexed { i, title ->
                header.createCell(baseCol + 1 + i).setCellValue(title)
            }
        }
        // The row count comes from the filtered rows, not `plan.maxPointCount`, because filtering
        // can drop points. A session with no rows counts as 0, and an empty session list gives a
        // sheet with only the header.
        val maxPoints = plan.sessions.maxOfOrNull { sess ->
            bySess[sess.sessionNo]?.size ?: 0
        } ?: 0
        for (pi in 0 until maxPoints) {
            val row = sheet.createRow(pi + 1)
            writeLegacyLeftMetaCell(row, leftMeta, pi + 1)
            plan.sessions.forEach { sess ->
                val point = bySess[sess.sessionNo]?.getOrNull(pi) ?: return@forEach
                val baseCol = sess.legacySheetBaseColumn(plan)
                row.createCell(baseCol).setCellValue(formatLegacyExcelDate(point.time, dateFmt))
                cols.forEachIndexed { k, col ->
                    val value = point.vals.getOrNull(col.rawIndex) ?: return@forEachIndexed
                    val text = formatLegacyXlsChannelValue(value, plan.deviceType, col.rawIndex)
                    if (text != null) row.createCell(baseCol + 1 + k).setCellValue(text)
                }
            }
        }
        ensureLegacyLeftMetaRows(sheet, leftMeta, maxPoints)
        FileOutputStream(output).use { wb.write(it) }
    } finally {
        wb.dispose()
    }
    return output
}

private fun writeLegacyLeftMetaCell(row: Row, leftMeta: List<String>, rowIdx: Int) {
    val line = leftMeta.getOrNull(rowIdx)
    if (!line.isNullOrBlank()) row.createCell(0).setCellValue(line)
}

private fun ensureLegacyLeftMetaRows(sheet: Sheet, leftMeta: List<String>, maxDataPoints: Int) {
    for (i in 1 until leftMeta.size) {
        // Rows 1 to `maxDataPoints` already got their line during the data loop. For example, with
        // 3 points and 6 lines, only rows 4 and 5 are created here, after the last data row as
        // streaming requires.
        if (i <= maxDataPoints) continue
        val line = leftMeta[i]
        if (line.isBlank()) continue
        sheet.createRow(i).createCell(0).setCellValue(line)
    }
}
