package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.dateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelValue
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.streaming.SXSSFSheet
import org.apache.poi.xssf.streaming.SXSSFWorkbook

/**
 * Modern XLSX: a "Report" sheet with details and summary, then "Data", "Violations" and
 * "Charts" by enabled sections, with the same data as the PDF. Channel values are numbers in
 * display units, time is a spreadsheet date; a missing value is the text "n/a".
 */
fun writeXlsReportJvm(data: DeviceData, settings: ReportSettings, output: File): File {
    val m = ReportExportModel(data, settings)
    val lang = settings.appLanguage
    // Streaming workbook: only the sheet's last 128 rows are in memory, rows are written in order.
    val wb = SXSSFWorkbook(null, 128, true, true)
    try {
        val styles = XlsReportStyles(wb)
        writeXlsSummarySheet(wb.createSheet(I18n.string(lang, TrKey.NAV_REPORT)), m, styles)
        if (settings.includeTable) {
            writeXlsRowsSheet(wb.createSheet(I18n.string(lang, TrKey.NAV_DATA)), m, m.rows, styles)
        }
        if (settings.includeViolations) {
            val sheet = wb.createSheet(I18n.string(lang, TrKey.REPORT_TAB_VIOLATIONS))
            when {
                !violationThresholdsConfigured(m.thresholds) ->
                    sheet.createRow(0).createCell(0).setCellValue(reportViolationsNoThresholdsMessage(lang))
                m.violationRows.isEmpty() ->
                    sheet.createRow(0).createCell(0).setCellValue(reportViolationsNoneMessage(lang))
                else -> writeXlsRowsSheet(sheet, m, m.violationRows, styles)
            }
        }
        if (settings.includeChart && m.rows.isNotEmpty()) {
            writeXlsChartsSheet(wb, wb.createSheet(I18n.string(lang, TrKey.REPORT_SECTION_CHART)), m)
        }
        FileOutputStream(output).use { wb.write(it) }
    } finally {
        // Deletes the streaming workbook's temp files, also on a write error.
        wb.dispose()
    }
    return output
}

private class XlsReportStyles(wb: Workbook) {
    val title: CellStyle = wb.createCellStyle().apply {
        setFont(wb.createFont().apply { bold = true; fontHeightInPoints = 14 })
    }
    val bold: CellStyle = wb.createCellStyle().apply {
        setFont(wb.createFont().apply { bold = true })
    }
    val header: CellStyle = wb.createCellStyle().apply {
        setFont(wb.createFont().apply { bold = true; color = IndexedColors.WHITE.index })
        fillForegroundColor = IndexedColors.DARK_BLUE.index
        fillPattern = FillPatternType.SOLID_FOREGROUND
    }
    val highlight: CellStyle = wb.createCellStyle().apply {
        fillForegroundColor = IndexedColors.LIGHT_ORANGE.index
        fillPattern = FillPatternType.SOLID_FOREGROUND
    }
    val dateTime: CellStyle = wb.createCellStyle().apply {
        dataFormat = wb.createDataFormat().getFormat("dd.mm.yyyy hh:mm:ss")
    }
    val number: CellStyle = wb.createCellStyle().apply {
        dataFormat = wb.createDataFormat().getFormat("0.0#")
    }
    val numberViolation: CellStyle = wb.createCellStyle().apply {
        dataFormat = wb.createDataFormat().getFormat("0.0#")
        fillForegroundColor = IndexedColors.ROSE.index
        fillPattern = FillPatternType.SOLID_FOREGROUND
    }
}

private fun writeXlsSummarySheet(sheet: Sheet, m: ReportExportModel, st: XlsReportStyles) {
    val s = m.settings
    val lang = s.appLanguage
    val dev = s.device
    var r = 0
    fun line(text: String, style: CellStyle? = null) {
        val cell = sheet.createRow(r++).createCell(0)
        cell.setCellValue(text)
        style?.let { cell.cellStyle = it }
    }
    line(s.docName, st.title)
    fun label(key: TrKey) = I18n.string(lang, key) + ": "
    line(label(TrKey.REPORT_DOC_DATE_LABEL) + dateTimeString(Instant.now()))
    r++
    line(label(TrKey.REPORT_OBJECT) + s.objectName)
    line(label(TrKey.REPORT_ORGANIZATION) + s.organization)
    line(label(TrKey.REPORT_EXECUTOR) + s.executor)
    line(label(TrKey.DEVICE_TYPE_LABEL) + (dev?.typeTitle ?: "—"))
    line(label(TrKey.DEVICE_SERIAL_LABEL) + (dev?.serialNumber ?: "—"))
    line(label(TrKey.CONFIG_DEVICE_NAME) + (dev?.name ?: "—"))
    line(label(TrKey.DATA_META_START) + (m.data.sessions.firstOrNull()?.startDateTime?.let { dateTimeString(it) } ?: "—"))
    line(label(TrKey.DATA_META_END) + (m.data.sessions.lastOrNull()?.endDateTime?.let { dateTimeString(it) } ?: "—"))
    if (s.timeFilterEnabled) line("${label(TrKey.DATA_COL_TIME)}${s.timeFrom} — ${s.timeTo}")
    m.channels.indices.forEach { ci ->
        val f = m.channelFilters.getOrNull(m.rawIndexes[ci]) ?: return@forEach
        if (f.enabled) {
            line("${m.channelTitle(ci)}: " + I18n.string(lang, TrKey.REPORT_FILTER_BOUNDS_FMT, f.maxStr.ifBlank { "—" }, f.minStr.ifBlank { "—" }))
        }
    }
    m.dewPointNote?.let { line(label(TrKey.CHART_DERIVED_TD_LABEL) + it) }
    sheet.setColumnWidth(0, 12_000)

    if (!s.includeSummary || m.channels.isEmpty() || m.rows.isEmpty()) return
    r++
    line(I18n.string(lang, TrKey.REPORT_SECTION_SUMMARY), st.bold)
    val stats = m.statistics
    val head = sheet.createRow(r++)
    m.channels.indices.forEach { ci ->
        head.createCell(ci + 1).apply { setCellValue(m.channelTitle(ci)); cellStyle = st.header }
        sheet.setColumnWidth(ci + 1, 5_000)
    }
    fun metric(title: String, values: List<String>, highlight: Boolean = false) {
        val row = sheet.createRow(r++)
        row.createCell(0).apply { setCellValue(title); cellStyle = if (highlight) st.highlight else st.bold }
        values.forEachIndexed { i, v ->
            row.createCell(i + 1).apply { setCellValue(v); if (highlight) cellStyle = st.highlight }
        }
    }
    fun statValue(i: Int, c: ChannelStats, v: Double): String =
        if (c.count == 0) "n/a" else formatChannelValue(v, m.deviceType, m.rawIndexes.getOrElse(i) { i })
    metric(I18n.string(lang, TrKey.REPORT_RECORDING_FREQUENCY), stats.channelStats.map { "${m.recordingIntervalSec} ${I18n.string(lang, TrKey.DATA_SEC_SHORT)}" })
    metric(I18n.string(lang, TrKey.REPORT_POINTS_COUNT), stats.channelStats.map { it.count.toString() })
    metric(I18n.string(lang, TrKey.COMMON_MINIMUM), stats.channelStats.mapIndexed { i, c -> statValue(i, c, c.min) })
    metric(I18n.string(lang, TrKey.COMMON_MAXIMUM), stats.channelStats.mapIndexed { i, c -> statValue(i, c, c.max) })
    metric(I18n.string(lang, TrKey.COMMON_AVERAGE), stats.channelStats.mapIndexed { i, c -> statValue(i, c, c.mean) })
    metric(I18n.string(lang, TrKey.REPORT_STDDEV), stats.channelStats.mapIndexed { i, c -> statValue(i, c, c.stdDev) })
    metric("MKT, °C", stats.channelStats.map { c ->
        if (c.count == 0) "n/a" else c.mkt?.let { formatByDisplayPrecision(it) } ?: "—"
    })
    if (shouldIncludeViolationSummaryRows(stats, m.thresholds)) {
        buildViolationSummaryRows(stats).forEach { (title, values) -> metric(title, values, highlight = true) }
    }
}

/** Row table: No., session, time, chosen channels and computed columns. */
private fun writeXlsRowsSheet(sheet: Sheet, m: ReportExportModel, rows: List<DataRow>, st: XlsReportStyles) {
    val lang = m.settings.appLanguage
    val zone = ZoneId.systemDefault()
    val titles = buildList {
        add(I18n.string(lang, TrKey.DATA_COL_NO))
        add(I18n.string(lang, TrKey.DATA_COL_SESSION))
        add(I18n.string(lang, TrKey.DATA_COL_TIME))
        m.channels.indices.forEach { add(m.channelTitle(it)) }
        m.derivedColumns.forEach { add(it.title) }
    }
    val head = sheet.createRow(0)
    titles.forEachIndexed { i, t -> head.createCell(i).apply { setCellValue(t); cellStyle = st.header } }
    sheet.setColumnWidth(2, 5_500)
    for (i in 3 until titles.size) sheet.setColumnWidth(i, 4_500)
    (sheet as? SXSSFSheet)?.createFreezePane(0, 1)
    rows.forEachIndexed { ri, row ->
        val xr = sheet.createRow(ri + 1)
        xr.createCell(0).setCellValue((ri + 1).toDouble())
        xr.createCell(1).setCellValue(row.sessionNo.toDouble())
        xr.createCell(2).apply {
            setCellValue(LocalDateTime.ofInstant(row.time, zone))
            cellStyle = st.dateTime
        }
        var col = 3
        m.rawIndexes.forEachIndexed { ci, raw ->
            val v = row.vals.getOrElse(raw) { Double.NaN }
            val display = displayChannelValue(v, m.deviceType, raw)
            val cell = xr.createCell(col++)
            if (display.isFinite()) {
                cell.setCellValue(display)
                cell.cellStyle = if (violatesHazard(m.thresholds.getOrNull(ci), v)) st.numberViolation else st.number
            } else {
                cell.setCellValue("n/a")
            }
        }
        m.derivedColumns.forEach { dc ->
            val v = dc.valueAt(row)
            val cell = xr.createCell(col++)
            if (v.isFinite()) {
                cell.setCellValue(v)
                cell.cellStyle = st.number
            } else {
                cell.setCellValue("n/a")
            }
        }
    }
}

/** Channel chart images by the same renderer as the PDF, one below another. */
private fun writeXlsChartsSheet(wb: SXSSFWorkbook, sheet: Sheet, m: ReportExportModel) {
    val lang = m.settings.appLanguage
    val drawing = sheet.createDrawingPatriarch()
    var r = 0
    m.channels.forEachIndexed { ci, _ ->
        val png = reportExportChannelChartPng(
            m.channelRows,
            ci,
            m.rawIndexes[ci],
            m.deviceType,
            m.displayThresholds[ci],
            lang,
        ) ?: return@forEachIndexed
        sheet.createRow(r).createCell(0).setCellValue(m.channelTitle(ci))
        val picture = wb.addPicture(png, Workbook.PICTURE_TYPE_PNG)
        // A 1200×340 px image takes about 19 columns and 17 rows of standard size.
        val anchor = wb.creationHelper.createClientAnchor().apply {
            setCol1(0)
            setRow1(r + 1)
            setCol2(19)
            setRow2(r + 18)
        }
        drawing.createPicture(anchor, picture)
        r += 20
    }
}
