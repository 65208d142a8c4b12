/*
 * Builds a landscape A4 PDF report of device measurements with OpenPDF, plus the PNG chart
 * renderer it shares with other exports. generatePdfReport narrows each row to the selected
 * channels and adds optional dew-point and absolute-humidity series. It then writes, in order, the
 * header, a metadata table, charts, a summary, the data table and a violations section into an
 * in-memory document. Only after that document is closed does stampPdfPageFooters reread the bytes
 * and write page numbers to the output file, because the total page count is known only then.
 * Charts are drawn with Java2D by buildSeriesChartPng, and appendPdfDualColumnDataTable lays data
 * rows out two per table line.
 */
package com.garvimex.reports

import androidx.compose.ui.graphics.Color as ComposeColor
import com.lowagie.text.Chunk
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.Image
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.ColumnText
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfStamper
import com.lowagie.text.pdf.PdfWriter
import com.lowagie.text.pdf.draw.LineSeparator
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.chart.PlotPoint
import com.garvimex.chart.PlotStrokeCmd
import com.garvimex.chart.buildPlotStrokeCommands
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelValue
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.theme.ChartChannelColors
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.GeneralPath
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

/**
 * Writes the report to output and returns that same file. Local channel index ci throughout maps
 * to raw device index channelIndexMap[ci], and rows, thresholds and stats all use the local
 * indexing.
 */
fun generatePdfReport(data: DeviceData, settings: ReportSettings, output: File): File {
    val reportLang = settings.appLanguage
    // Each pair is (raw index, channel), so channels and channelIndexMap stay aligned position by
    // position.
    val selectedPairs = reportVisibleChannelPairs(data.deviceType, settings.selectedChannelIndexes)
    val channels = selectedPairs.map { it.second }
    val channelIndexMap = selectedPairs.map { it.first }
    val channelFilters = settings.channelFilters.inDeviceChannelOrder(data.deviceType)
    val rowsAll = collectRows(data, settings)
    // Projects each row onto the selected raw indexes, and a raw index past the end of vals yields
    // NaN (shown as n/a later). Example: channelIndexMap [0, 2] and vals [21.5, 40.0, 1013.0] give
    // [21.5, 1013.0].
    val rows = rowsAll.map { row ->
        DataRow(
            row.sessionNo,
            row.time,
            channelIndexMap.map { idx -> row.vals.getOrElse(idx) { Double.NaN } }
        )
    }
    // Keeps every raw value so derived series can read temperature and humidity even when those
    // channels are not selected. With duplicate (session, time) keys, associateBy keeps the last
    // row.
    val fullRowsByKey = rowsAll.associateBy { it.sessionNo to it.time }
    val derivedCfg = detectDerivedHygroConfigFromChannels(data.deviceType.channels)
    val dewPointNote = if (settings.includeDerivedDewPoint && derivedCfg != null) {
        dewPointCalculationDescription(derivedCfg, reportLang)
    } else {
        null
    }
    val derivedTitles = reportExportDerivedHygroColumnTitles(reportLang)
    val derivedTitlesPdf = reportExportPdfDerivedShortTitles(reportLang)
    // Local holder binding one derived series to its chart caption, table header and per-row value
    // function.
    data class PdfDerivedColumn(
        val code: String,
        val chartCaption: String,
        val tableHeader: String,
        val valueAt: (DataRow) -> Double,
    )
    val derivedColumns = buildList {
        // Dew point is added only when requested and a temperature/humidity pair was detected. Its
        // value is NaN when either input is missing, non-finite or the device's not-available
        // marker.
        if (settings.includeDerivedDewPoint && derivedCfg != null) {
            add(
                PdfDerivedColumn(
                    code = "Td",
                    chartCaption = derivedTitles.first,
                    tableHeader = derivedTitlesPdf.first,
                    valueAt = { row ->
                        val src = fullRowsByKey[row.sessionNo to row.time] ?: row
                        val t = src.vals.getOrElse(derivedCfg.tempRawIdx) { Double.NaN }
                        val rh = src.vals.getOrElse(derivedCfg.rhRawIdx) { Double.NaN }
                        if (!t.isFinite() || !rh.isFinite() || isChannelNA(t, data.deviceType) || isChannelNA(rh, data.deviceType)) {
                            Double.NaN
                        } else {
                            // Pressure is resolved from raw values of the same source row through
                            // the index lambda, and a null result makes the dew point NaN rather
                            // than a guess.
                            val pressureHpa = dewPointPressureHpaOrNull(derivedCfg) { idx ->
                                src.vals.getOrElse(idx) { Double.NaN }
                            }
                            if (pressureHpa == null) Double.NaN else calcDewPointC(t, rh, pressureHpa)
                        }
                    },
                ),
            )
        }
        // Absolute humidity uses the same input guard as dew point but needs no pressure.
        if (settings.includeDerivedAbsoluteHumidity && derivedCfg != null) {
            add(
                PdfDerivedColumn(
                    code = "AH",
                    chartCaption = derivedTitles.second,
                    tableHeader = derivedTitlesPdf.second,
                    valueAt = { row ->
                        val src = fullRowsByKey[row.sessionNo to row.time] ?: row
                        val t = src.vals.getOrElse(derivedCfg.tempRawIdx) { Double.NaN }
                        val rh = src.vals.getOrElse(derivedCfg.rhRawIdx) { Double.NaN }
                        if (!t.isFinite() || !rh.isFinite() || isChannelNA(t, data.deviceType) || isChannelNA(rh, data.deviceType)) {
                            Double.NaN
                        } else {
                            calcAbsoluteHumidityGm3(t, rh)
                        }
                    },
                ),
            )
        }
    }
    val generatedAt = dateTimeString(Instant.now())
    // One base font serves every text style here and is reused for footer stamping, so glyph
    // coverage depends on what loadPdfBaseFontWithCyrillic finds.
    val baseFont = loadPdfBaseFontWithCyrillic()
    val fontTitle = Font(baseFont, 17f, Font.BOLD, Color(17, 24, 39))
    val fontSubtitle = Font(baseFont, 10f, Font.ITALIC, Color(31, 71, 153))
    val fontBold = Font(baseFont, 8.5f, Font.BOLD, Color(17, 24, 39))
    val fontNormal = Font(baseFont, 8.5f, Font.NORMAL, Color(17, 24, 39))
    val fontSmall = Font(baseFont, 7.5f, Font.NORMAL, Color(17, 24, 39))
    val fontSmallGray = Font(baseFont, 7f, Font.NORMAL, Color(107, 114, 128))
    val fontHeader = Font(baseFont, 7f, Font.BOLD, Color.WHITE)
    val fontTablePdf = Font(baseFont, 8f, Font.NORMAL, Color(17, 24, 39))
    val fontHeaderPdf = Font(baseFont, 8f, Font.BOLD, Color.WHITE)
    val fontMuted = Font(baseFont, 7.5f, Font.NORMAL, Color(107, 114, 128))
    val fontViolationCount = Font(baseFont, 8.5f, Font.BOLD, Color(220, 38, 38))
    val fontViolationEmpty = Font(baseFont, 8.5f, Font.BOLD, Color(22, 163, 74))
    // Margins are left 20, right 20, top 26 and bottom 30 points. The 30-point bottom margin
    // leaves room for the footer stamped 20 points above the page edge.
    val document = Document(PageSize.A4.rotate(), 20f, 20f, 26f, 30f)
    val baos = ByteArrayOutputStream()
    // Output goes to baos, not the file, so the finished bytes can be reread for page-number
    // stamping.
    PdfWriter.getInstance(document, baos)
    document.open()
    Paragraph(settings.docName, fontTitle).also { it.alignment = Element.ALIGN_CENTER }.also { it.spacingAfter = 4f }.also(document::add)
    Paragraph(
        "\u0414\u0430\u0442\u0430 \u0441\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430: $generatedAt",
        fontSubtitle,
    ).also { it.alignment = Element.ALIGN_CENTER }.also { it.spacingAfter = 14f }.also(document::add)
    LineSeparator(0.5f, 100f, Color(200, 212, 232), Element.ALIGN_CENTER, -2f).also(document::add)
    document.add(Chunk.NEWLINE)

    val firstSession = data.sessions.firstOrNull()
    val lastSession = data.sessions.lastOrNull()
    // Period comes from the first session only, and a dash is shown when there are no sessions.
    val periodStr = firstSession?.period?.let { sec -> formatPeriodPdf(sec) } ?: "\u2014"
    // Only filters of selected channels count, together with the time filter; enabled filters on
    // unselected channels do not make this true.
    val anyFilter = channelIndexMap.any { idx -> channelFilters.getOrNull(idx)?.enabled == true } || settings.timeFilterEnabled
    val filterDesc = buildString {
        if (!anyFilter) append("\u2014")
        else {
            channels.forEachIndexed { ci, ch ->
                val idx = channelIndexMap[ci]
                // A channel with no filter entry is skipped, and one line is emitted per enabled
                // filter with blank bounds shown as a dash.
                val f = channelFilters.getOrNull(idx) ?: return@forEachIndexed
                if (f.enabled) {
                    append("${reportExportChannelColumnTitle(ch, idx, data.deviceType, reportLang)}: \u0432\u0435\u0440\u0445 ${f.maxStr.ifBlank { "\u2014" }}, \u043d\u0438\u0437 ${f.minStr.ifBlank { "\u2014" }}\n")
                }
            }
            if (settings.timeFilterEnabled) append("\u0412\u0440\u0435\u043c\u044f: ${settings.timeFrom} \u2014 ${settings.timeTo}")
        }
    }
    // Two equal-width columns: recording times and filters on the left, object and device details
    // on the right.
    val metaTable = PdfPTable(2).apply {
        widthPercentage = 100f
        setWidths(floatArrayOf(1f, 1f))
        setSpacingAfter(14f)
    }
    // Shared bordered cell builder, also used by the summary table, where bg marks highlighted
    // rows.
    fun metaCell(text: String, bold: Boolean = false, bg: Color? = null): PdfPCell {
        val cell = PdfPCell(Phrase(text, if (bold) fontBold else fontNormal))
        cell.borderColor = Color(200, 212, 232)
        cell.setPadding(4f)
        bg?.let { cell.backgroundColor = it }
        return cell
    }
    val leftCell = PdfPCell().apply {
        borderColor = Color(200, 212, 232)
        setPadding(6f)
        addElement(Paragraph("\u0414\u0430\u0442\u0430 \u0438 \u0432\u0440\u0435\u043c\u044f \u0437\u0430\u043f\u0438\u0441\u0438:", fontBold))
        addElement(Paragraph("\u041d\u0430\u0447\u0430\u043b\u043e: ${firstSession?.startDateTime?.let(::dateTimeString) ?: "\u2014"}", fontNormal))
        addElement(Paragraph("\u041e\u043a\u043e\u043d\u0447\u0430\u043d\u0438\u0435: ${lastSession?.endDateTime?.let(::dateTimeString) ?: "\u2014"}", fontNormal))
        addElement(Paragraph("\u041f\u0435\u0440\u0438\u043e\u0434 \u0437\u0430\u043f\u0438\u0441\u0438: $periodStr", fontNormal))
        addElement(Chunk.NEWLINE)
        addElement(Paragraph("\u0424\u0438\u043b\u044c\u0442\u0440\u044b \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0439:", fontBold))
        addElement(Paragraph(filterDesc, fontNormal))
    }
    val rightCell = PdfPCell().apply {
        borderColor = Color(200, 212, 232)
        setPadding(6f)
        addElement(Paragraph("\u041e\u0431\u044a\u0435\u043a\u0442 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044f: ${settings.objectName}", fontNormal))
        addElement(Paragraph("\u041e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u044f: ${settings.organization}", fontNormal))
        addElement(Paragraph("\u0418\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c: ${settings.executor}", fontNormal))
        val dev = settings.device
        addElement(Paragraph("\u0422\u0438\u043f \u043f\u0440\u0438\u0431\u043e\u0440\u0430: ${dev?.typeTitle ?: "\u2014"}", fontNormal))
        addElement(Paragraph("\u0421\u0435\u0440\u0438\u0439\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440: ${dev?.serialNumber ?: "\u2014"}", fontNormal))
        addElement(Paragraph("\u0418\u043c\u044f \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430: ${dev?.name ?: "\u2014"}", fontNormal))
    }
    metaTable.addCell(leftCell)
    metaTable.addCell(rightCell)
    document.add(metaTable)

    if (dewPointNote != null) {
        document.add(
            Paragraph(
                "\u0420\u0430\u0441\u0447\u0451\u0442 Td: $dewPointNote",
                fontNormal,
            ).also { p -> p.spacingAfter = 10f },
        )
    }

    // Falls back to 1 second when there are no sessions; the value feeds both the statistics and
    // the summary's interval row.
    val recordingIntervalSec = data.sessions.firstOrNull()?.period ?: 1
    // Raw-unit thresholds indexed by local channel, one per selected channel, used for statistics,
    // highlighting and violation filtering.
    val thresholds = channels.indices.map { ci ->
        val idx = channelIndexMap[ci]
        toRawHazardThreshold(channelFilters.getOrNull(idx), data.deviceType, idx)
    }
    val stats = StatisticsCalculator.compute(
        rows,
        channels,
        recordingIntervalSec,
        thresholds,
        settings.device?.config?.hasHazard == true,
        settings.device,
    )
    // Local indexes that have at least one finite value other than the device's not-available
    // marker, so empty channels get no chart.
    val chartChannelIndices = channels.indices.filter { ci ->
        pdfChannelHasPlottableValues(rows, ci, data.deviceType)
    }
    // Requiring non-empty rows matters because the chart renderer reads rows[idx] for axis labels
    // and would fail on an empty list.
    if (settings.includeChart && rows.isNotEmpty() &&
        (chartChannelIndices.isNotEmpty() || derivedColumns.any { col ->
            pdfDerivedSeriesHasPlottableValues(rows, col.valueAt)
        })
    ) {
        document.add(Paragraph("\u0413\u0440\u0430\u0444\u0438\u043a\u0438", fontBold).also { it.spacingAfter = 6f })
        chartChannelIndices.forEach { ci ->
            val ch = channels[ci]
            val lineColor = pdfLineColorForChannel(ch, channelIndexMap[ci])
            val chart = Image.getInstance(
                buildChannelChartPng(
                    rows = rows,
                    channelIndex = ci,
                    rawChannelIndex = channelIndexMap[ci],
                    deviceType = data.deviceType,
                    thr = toDisplayHazardThreshold(channelFilters.getOrNull(channelIndexMap[ci])),
                    lineColor = lineColor,
                    lang = reportLang,
                    smoothCurves = false,
                ),
            )
            // Keeps the aspect ratio. A 1200x340 image is height-bound, 210/340 ≈ 0.618, giving
            // about 741x210 points.
            chart.scaleToFit(760f, 210f)
            val caption = Paragraph(reportExportChannelColumnTitle(ch, channelIndexMap[ci], data.deviceType, reportLang), fontBold)
            val chartBlock = PdfPTable(1).apply {
                widthPercentage = 100f
                // A one-cell table with keep-together stops a caption from being separated from
                // its chart across a page break.
                setKeepTogether(true)
                setSpacingAfter(10f)
            }
            val cell = PdfPCell().apply {
                border = Rectangle.NO_BORDER
                paddingLeft = 0f
                paddingRight = 0f
                paddingTop = 0f
                paddingBottom = 2f
                addElement(caption)
                addElement(Chunk.NEWLINE)
                addElement(chart)
            }
            chartBlock.addCell(cell)
            document.add(chartBlock)
        }
        // Derived series are charted only if at least one value is finite, and they carry no
        // threshold lines.
        derivedColumns.forEach { col ->
            if (pdfDerivedSeriesHasPlottableValues(rows, col.valueAt)) {
                val lineColor = pdfDerivedLineColor(col.code)
                val chart = Image.getInstance(
                    buildSeriesChartPng(
                        rows = rows,
                        valueAt = col.valueAt,
                        deviceType = data.deviceType,
                        thr = null,
                        lineColor = lineColor,
                        lang = reportLang,
                        smoothCurves = false,
                    ),
                )
                chart.scaleToFit(760f, 210f)
                val caption = Paragraph(col.chartCaption, fontBold)
                val chartBlock = PdfPTable(1).apply {
                    widthPercentage = 100f
                    setKeepTogether(true)
                    setSpacingAfter(10f)
                }
                val cell = PdfPCell().apply {
                    border = Rectangle.NO_BORDER
                    paddingLeft = 0f
                    paddingRight = 0f
                    paddingTop = 0f
                    paddingBottom = 2f
                    addElement(caption)
                    addElement(Chunk.NEWLINE)
                    addElement(chart)
                }
                chartBlock.addCell(cell)
                document.add(chartBlock)
            }
        }
    }

    if (settings.includeSummary && channels.isNotEmpty() && rows.isNotEmpty()) {
        document.add(Paragraph("\u0421\u0432\u043e\u0434\u043a\u0430 \u043f\u043e \u043a\u0430\u043d\u0430\u043b\u0430\u043c", fontBold).also { it.spacingAfter = 6f })
        // One extra leading column holds the metric titles, with an empty corner header above it.
        val statsTable = PdfPTable(channels.size + 1).apply {
            widthPercentage = 100f
            setSpacingAfter(14f)
        }
        fun headerCell(text: String): PdfPCell {
            val cell = PdfPCell(Phrase(text, fontHeader))
            cell.backgroundColor = Color(31, 63, 111)
            cell.borderColor = Color(200, 212, 232)
            cell.setPadding(3f)
            return cell
        }
        statsTable.addCell(headerCell(""))
        channels.forEachIndexed { ci, ch ->
            statsTable.addCell(
                headerCell(reportExportChannelColumnTitle(ch, channelIndexMap[ci], data.deviceType, reportLang))
                    .also { it.horizontalAlignment = Element.ALIGN_CENTER },
            )
        }
        // PdfPTable fills cells row by row, so each metric row must supply exactly one value per
        // channel column to stay aligned.
        fun addMetricRow(title: String, values: List<String>, highlight: Boolean = false) {
            val rowBg = if (highlight) Color(255, 247, 237) else null
            statsTable.addCell(metaCell(title, bold = true, bg = rowBg))
            values.forEach { v -> statsTable.addCell(metaCell(v, bg = rowBg).also { it.horizontalAlignment = Element.ALIGN_RIGHT }) }
        }
        // Formats with the raw index so device-specific precision applies, falling back to the
        // local index if the map is short.
        fun statValue(localIdx: Int, value: Double): String {
            val rawIdx = channelIndexMap.getOrElse(localIdx) { localIdx }
            return formatChannelValue(value, data.deviceType, rawIdx)
        }
        addMetricRow("\u0427\u0430\u0441\u0442\u043e\u0442\u0430 \u0437\u0430\u043f\u0438\u0441\u0438", stats.channelStats.map { "$recordingIntervalSec \u0441" })
        addMetricRow("\u041a\u043e\u043b-\u0432\u043e \u0442\u043e\u0447\u0435\u043a", stats.channelStats.map { it.count.toString() })
        // A channel with zero counted points shows n/a instead of min, max, mean or deviation.
        addMetricRow("\u041c\u0438\u043d\u0438\u043c\u0443\u043c", stats.channelStats.mapIndexed { i, s -> if (s.count == 0) "n/a" else statValue(i, s.min) })
        addMetricRow("\u041c\u0430\u043a\u0441\u0438\u043c\u0443\u043c", stats.channelStats.mapIndexed { i, s -> if (s.count == 0) "n/a" else statValue(i, s.max) })
        addMetricRow("\u0421\u0440\u0435\u0434\u043d\u0435\u0435", stats.channelStats.mapIndexed { i, s -> if (s.count == 0) "n/a" else statValue(i, s.mean) })
        addMetricRow("\u0421\u041a\u041e (\u03c3)", stats.channelStats.mapIndexed { i, s -> if (s.count == 0) "n/a" else statValue(i, s.stdDev) })
        // MKT uses generic display precision, not channel formatting, and a null MKT shows a dash.
        addMetricRow("MKT, \u00b0C", stats.channelStats.map { s ->
            if (s.count == 0) "n/a" else s.mkt?.let { formatByDisplayPrecision(it) } ?: "\u2014"
        })
        // Violation rows appear when the device reports hazard support or when any selected
        // channel has a lower or upper bound.
        if (stats.hasHazard || thresholds.any { it.lo != null || it.hi != null }) {
            addMetricRow("\u041d\u0430\u0440\u0443\u0448\u0435\u043d\u0438\u0439 \u043d\u0438\u0436\u0435 \u043f\u043e\u0440\u043e\u0433\u0430", stats.channelStats.map { s -> s.violationsLo.toString() }, true)
            addMetricRow("\u041d\u0430\u0440\u0443\u0448\u0435\u043d\u0438\u0439 \u0432\u044b\u0448\u0435 \u043f\u043e\u0440\u043e\u0433\u0430", stats.channelStats.map { s -> s.violationsHi.toString() }, true)
            addMetricRow("\u0421\u0443\u043c\u043c\u0430\u0440\u043d\u043e\u0435 \u0432\u0440\u0435\u043c\u044f \u043d\u0430\u0440\u0443\u0448\u0435\u043d\u0438\u0439", stats.channelStats.map { s -> s.formatDuration(s.totalViolationsSec) }, true)
            // One decimal with the JVM default locale, e.g. 12.345 becomes 12.3% (with a comma
            // separator in some locales).
            addMetricRow("% \u043d\u0430\u0440\u0443\u0448\u0435\u043d\u0438\u0439 \u043e\u0442 \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b\u0430", stats.channelStats.map { s -> String.format("%.1f%%", s.violationPercent) }, true)
        }
        document.add(statsTable)
    }

    // The detailed table always starts on a fresh page and lists every projected row.
    if (settings.includeTable) {
        document.newPage()
        document.add(Paragraph("\u0414\u0435\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 (${rows.size} \u0441\u0442\u0440\u043e\u043a)", fontBold).also { it.spacingAfter = 6f })
        val derivedTableCols = derivedColumns.map { col ->
            PdfDerivedTableColumn(col.tableHeader, col.valueAt)
        }
        appendPdfDualColumnDataTable(
            doc = document,
            tableRows = rows,
            channels = channels,
            channelIndexMap = channelIndexMap,
            deviceType = data.deviceType,
            derivedColumns = derivedTableCols,
            hazardThresholds = thresholds,
            reportLang = reportLang,
            fontHeaderPdf = fontHeaderPdf,
            fontTablePdf = fontTablePdf,
            alignNumericRight = true,
        )
    }

    if (settings.includeViolations) {
        document.newPage()
        document.add(Paragraph(reportViolationsSectionTitle(reportLang), fontBold).also { it.spacingAfter = 6f })
        // Three outcomes: no thresholds set, thresholds set but no violating rows, or a count
        // followed by a table of only the violating rows.
        if (!violationThresholdsConfigured(thresholds)) {
            document.add(Paragraph(reportViolationsNoThresholdsMessage(reportLang), fontMuted).also { it.spacingAfter = 8f })
        } else {
            val violationRows = filterReportViolationRows(rows, thresholds)
            if (violationRows.isEmpty()) {
                document.add(Paragraph(reportViolationsNoneMessage(reportLang), fontViolationEmpty).also { it.spacingAfter = 8f })
            } else {
                document.add(
                    Paragraph(reportViolationsCountLabel(violationRows.size, reportLang), fontViolationCount)
                        .also { it.spacingAfter = 4f },
                )
                val derivedTableColsV = derivedColumns.map { col ->
                    PdfDerivedTableColumn(col.tableHeader, col.valueAt)
                }
                // Same dual-column layout as the full table, but numbers stay left-aligned.
                appendPdfDualColumnDataTable(
                    doc = document,
                    tableRows = violationRows,
                    channels = channels,
                    channelIndexMap = channelIndexMap,
                    deviceType = data.deviceType,
                    derivedColumns = derivedTableColsV,
                    hazardThresholds = thresholds,
                    reportLang = reportLang,
                    fontHeaderPdf = fontHeaderPdf,
                    fontTablePdf = fontTablePdf,
                    alignNumericRight = false,
                )
            }
        }
    }

    // Closing first completes the in-memory PDF; stamping then writes the final file with "page X
    // of Y" footers.
    document.close()
    stampPdfPageFooters(baos.toByteArray(), output, baseFont)
    return output
}

fun isPdfReportGenerationSupported(): Boolean = true

/**
 * Tries OS-specific TrueType paths in order and embeds the first that exists and loads with
 * Identity-H. A load failure is swallowed and the next path is tried. Otherwise it falls back to
 * non-embedded Helvetica, first with Cp1251 and then with Cp1252.
 */
internal fun loadPdfBaseFontWithCyrillic(): BaseFont {
    val os = System.getProperty("os.name", "").lowercase()
    val candidates = when {
        "win" in os -> listOf(
            "C:/Windows/Fonts/arial.ttf",
            "C:/Windows/Fonts/tahoma.ttf",
            "C:/Windows/Fonts/verdana.ttf",
            "C:/Windows/Fonts/calibri.ttf",
            "C:/Windows/Fonts/segoeui.ttf",
        )
        "mac" in os || "darwin" in os -> listOf(
            "/System/Library/Fonts/Supplemental/Arial Unicode.ttf",
            "/Library/Fonts/Arial Unicode.ttf",
            "/System/Library/Fonts/Supplemental/Arial.ttf",
            "/Library/Fonts/Arial.ttf",
            "/System/Library/Fonts/Supplemental/Tahoma.ttf",
            "/System/Library/Fonts/Supplemental/Verdana.ttf",
            "/System/Library/Fonts/HelveticaNeue.ttc,0",
            "/System/Library/Fonts/Helvetica.ttc,0",
            "/Library/Fonts/Microsoft/Arial.ttf",
        )
        else -> listOf(
            "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/TTF/DejaVuSans.ttf",
            "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf",
            "/usr/share/fonts/liberation/LiberationSans-Regular.ttf",
            "/usr/share/fonts/truetype/freefont/FreeSans.ttf",
            "/usr/share/fonts/truetype/noto/NotoSans-Regular.ttf",
        )
    }
    for (path in candidates) {
        // ".ttc,0" — индекс шрифта в коллекции, файл проверяется без него
        if (File(path.substringBefore(',')).exists()) {
            // The return inside the inline runCatching leaves the whole function on success, while
            // an exception only moves on to the next candidate.
            runCatching { return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED) }
        }
    }
    return runCatching { BaseFont.createFont(BaseFont.HELVETICA, "Cp1251", BaseFont.NOT_EMBEDDED) }
        .getOrElse {
            BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", BaseFont.NOT_EMBEDDED)
        }
}

/**
 * Reopens the finished PDF and draws a centered page counter on top of each page's content,
 * writing the result to outputFile.
 */
private fun stampPdfPageFooters(pdfBytes: ByteArray, outputFile: File, baseFont: BaseFont) {
    val reader = PdfReader(pdfBytes)
    val stamper = PdfStamper(reader, FileOutputStream(outputFile))
    val totalPages = reader.numberOfPages
    val fontSize = 8f
    val textColor = Color(55, 65, 81)
    val footerFont = Font(baseFont, fontSize, Font.NORMAL, textColor)
    // The finally block closes stamper and reader even if drawing on a page throws.
    try {
        for (page in 1..totalPages) {
            val canvas = stamper.getOverContent(page)
            // Uses the rotated size so the landscape pages are centered on their real width.
            val pageSize = reader.getPageSizeWithRotation(page)
            val x = (pageSize.left + pageSize.right) / 2f
            val y = pageSize.bottom + 20f
            val phrase = Phrase(
                "\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430 $page \u0438\u0437 $totalPages",
                footerFont,
            )
            ColumnText.showTextAligned(
                canvas,
                Element.ALIGN_CENTER,
                phrase,
                x,
                y,
                0f,
            )
        }
    } finally {
        stamper.close()
        reader.close()
    }
}

/** PNG графика канала тем же рендерером, что и в PDF; null, если строить нечего. */
fun reportExportChannelChartPng(
    rows: List<DataRow>,
    localChannelIndex: Int,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    thr: HazardThreshold?,
    lang: AppLanguage,
): ByteArray? {
    if (!pdfChannelHasPlottableValues(rows, localChannelIndex, deviceType)) return null
    // Returns null when the raw index has no channel on this device type, because the line colour
    // needs the channel.
    val ch = deviceType.channels.getOrNull(rawChannelIndex) ?: return null
    return buildChannelChartPng(
        rows = rows,
        channelIndex = localChannelIndex,
        rawChannelIndex = rawChannelIndex,
        deviceType = deviceType,
        thr = thr,
        lineColor = pdfLineColorForChannel(ch, rawChannelIndex),
        lang = lang,
        smoothCurves = false,
    )
}

/**
 * Rounds each 0..1 component to 0..255 and drops alpha, e.g. 0.5 gives 128.
 */
private fun composeColorToAwt(c: ComposeColor): Color =
    Color(
        (c.red * 255f + 0.5f).toInt().coerceIn(0, 255),
        (c.green * 255f + 0.5f).toInt().coerceIn(0, 255),
        (c.blue * 255f + 0.5f).toInt().coerceIn(0, 255),
    )

/**
 * Table timestamps use the JVM's default time zone, so the same data may print differently on
 * another machine.
 */
private val pdfTableTimeFormatter = DateTimeFormatter
    .ofPattern("dd.MM.yy HH:mm:ss")
    .withZone(ZoneId.systemDefault())

private fun Instant.toPdfTableTime(): String = pdfTableTimeFormatter.format(this)

/** Строк данных в одной половине таблицы; на странице помещается вдвое больше. */
private const val PDF_DATA_ROWS_PER_COLUMN_PER_CHUNK = 49

/**
 * Таблица данных в две половины: в одной строке таблицы стоят записи i и i + n,
 * где n — число строк данных в левой половине.
 */
private fun appendPdfDualColumnDataTable(
    doc: Document,
    tableRows: List<DataRow>,
    channels: List<DeviceChannel>,
    channelIndexMap: List<Int>,
    deviceType: DeviceType,
    derivedColumns: List<PdfDerivedTableColumn>,
    hazardThresholds: List<HazardThreshold>,
    reportLang: AppLanguage,
    fontHeaderPdf: Font,
    fontTablePdf: Font,
    alignNumericRight: Boolean,
) {
    // An empty list adds nothing, not even a header.
    if (tableRows.isEmpty()) return
    // One half holds number, session, time, then one column per channel and one per derived
    // series.
    val colBlock = 3 + channels.size + derivedColumns.size
    val gutterRel = 0.032f
    // Relative weights: number 0.14, session 0.16, time 0.52 and 0.38 for each value column.
    val block = FloatArray(colBlock) { i ->
        when (i) {
            0 -> 0.14f
            1 -> 0.16f
            2 -> 0.52f
            else -> 0.38f
        }
    }
    val sumBlock = block.sum()
    // Scales both halves so the two halves plus the gutter sum to 1. Example with two channels and
    // no derived series: sum 1.58, scale 0.968 / 3.16 ≈ 0.306.
    val scale = (1f - gutterRel) / (2f * sumBlock)
    val scaledBlock = FloatArray(colBlock) { block[it] * scale }
    // Column order is left half, gutter, then right half, which repeats the scaled widths.
    val widths = FloatArray(colBlock * 2 + 1) { i ->
        when {
            i < colBlock -> scaledBlock[i]
            i == colBlock -> gutterRel
            else -> scaledBlock[i - colBlock - 1]
        }
    }
    // 49 rows per half gives 98 records per chunk, and every chunk after the first starts on a new
    // page.
    val chunkSize = (PDF_DATA_ROWS_PER_COLUMN_PER_CHUNK * 2).coerceAtLeast(2) // 98 записей на страницу/блок
    var offset = 0
    while (offset < tableRows.size) {
        if (offset > 0) {
            doc.newPage()
        }
        val end = minOf(offset + chunkSize, tableRows.size)
        val chunk = tableRows.subList(offset, end)
        val n = (chunk.size + 1) / 2
        val dataTable = PdfPTable(colBlock * 2 + 1).apply {
            widthPercentage = 100f
            setWidths(widths)
            // The header line repeats if a chunk still spills onto a following page.
            headerRows = 1
            setKeepTogether(true)
            // Rows are never split across pages, and keep-together moves a whole chunk table to a
            // new page if it does not fit.
            setSplitRows(false)
        }
        fun headerCell(text: String): PdfPCell {
            return PdfPCell(Phrase(text, fontHeaderPdf)).apply {
                backgroundColor = Color(31, 63, 111)
                borderColor = Color(200, 212, 232)
                setPadding(1.2f)
                horizontalAlignment = Element.ALIGN_CENTER
                setNoWrap(true)
            }
        }
        fun gutterHeader(): PdfPCell {
            return PdfPCell(Phrase("", fontHeaderPdf)).apply {
                backgroundColor = Color(31, 63, 111)
                border = Rectangle.LEFT or Rectangle.RIGHT
                borderWidthLeft = 1f
                borderWidthRight = 1f
                borderColorLeft = Color(124, 140, 168)
                borderColorRight = Color(124, 140, 168)
                horizontalAlignment = Element.ALIGN_CENTER
                verticalAlignment = Element.ALIGN_MIDDLE
            }
        }
        // Violation highlight overrides the zebra shading, and right alignment applies only to
        // numeric cells when the caller allows it.
        fun dataCell(text: String, even: Boolean, highlight: Boolean = false, numeric: Boolean = false): PdfPCell {
            return PdfPCell(Phrase(text, fontTablePdf)).apply {
                backgroundColor = when {
                    highlight -> Color(255, 238, 238)
                    even -> Color.WHITE
                    else -> Color(249, 250, 251)
                }
                borderColor = Color(229, 231, 235)
                setPadding(1.2f)
                if (numeric && alignNumericRight) horizontalAlignment = Element.ALIGN_RIGHT
                setNoWrap(true)
            }
        }
        fun gutterData(even: Boolean): PdfPCell {
            return PdfPCell(Phrase("", fontTablePdf)).apply {
                backgroundColor = if (even) Color.WHITE else Color(249, 250, 251)
                border = Rectangle.LEFT or Rectangle.RIGHT
                borderWidthLeft = 1f
                borderWidthRight = 1f
                borderColorLeft = Color(209, 213, 219)
                borderColorRight = Color(209, 213, 219)
            }
        }
        fun addHeaderBlock() {
            dataTable.addCell(headerCell("№"))
            dataTable.addCell(headerCell("Сесс."))
            dataTable.addCell(headerCell("Дата/время"))
            channels.forEachIndexed { ci, ch ->
                dataTable.addCell(
                    headerCell(
                        reportExportPdfCompactChannelHeader(ch, channelIndexMap[ci], deviceType, reportLang)
                    )
                )
            }
            for (col in derivedColumns) {
                dataTable.addCell(headerCell(col.tableHeader))
            }
        }
        // displayIndex counts across chunks, so the first column is 1-based over the whole table,
        // not per page.
        fun emitDataRow(row: DataRow, displayIndex: Int, even: Boolean) {
            dataTable.addCell(dataCell((displayIndex + 1).toString(), even))
            dataTable.addCell(dataCell(row.sessionNo.toString(), even))
            dataTable.addCell(dataCell(row.time.toPdfTableTime(), even))
            // vals and hazardThresholds share the local channel index, so the threshold at ci
            // decides whether this value is highlighted.
            row.vals.forEachIndexed { ci, v ->
                if (v.isNaN()) {
                    dataTable.addCell(dataCell("n/a", even, numeric = true))
                } else {
                    val thr = hazardThresholds.getOrNull(ci)
                    val isViolation = violatesHazard(thr, v)
                    val rawIdx = channelIndexMap.getOrElse(ci) { ci }
                    dataTable.addCell(
                        dataCell(
                            formatChannelValue(v, deviceType, rawIdx),
                            even,
                            highlight = isViolation,
                            numeric = true,
                        ),
                    )
                }
            }
            // Derived values are never highlighted because no threshold is attached to them.
            for (col in derivedColumns) {
                val v = col.valueAt(row)
                if (v.isNaN()) {
                    dataTable.addCell(dataCell("n/a", even, numeric = true))
                } else {
                    dataTable.addCell(dataCell(formatByDisplayPrecision(v), even, numeric = true))
                }
            }
        }
        // Fills a whole half with blank cells so an odd last row still completes the table line.
        fun emptyBlock(even: Boolean) {
            repeat(colBlock) {
                dataTable.addCell(dataCell("", even))
            }
        }
        addHeaderBlock()
        dataTable.addCell(gutterHeader())
        addHeaderBlock()
        // Shading comes from the table line, so both records on one line share the same
        // background.
        for (idx in 0 until n) {
            val even = idx % 2 == 0
            emitDataRow(chunk[idx], offset + idx, even)
            dataTable.addCell(gutterData(even))
            if (idx + n < chunk.size) {
                emitDataRow(chunk[idx + n], offset + idx + n, even)
            } else {
                emptyBlock(even)
            }
        }
        doc.add(dataTable)
        offset = end
    }
}

/**
 * True if any row has a finite value at this local index that is not the device's not-available
 * marker.
 */
private fun pdfChannelHasPlottableValues(
    rows: List<DataRow>,
    channelIndexInRow: Int,
    deviceType: DeviceType,
): Boolean = rows.any { row ->
    val v = row.vals.getOrElse(channelIndexInRow) { Double.NaN }
    v.isFinite() && !isChannelNA(v, deviceType)
}

private fun pdfDerivedSeriesHasPlottableValues(
    rows: List<DataRow>,
    valueAt: (DataRow) -> Double,
): Boolean = rows.any { row -> valueAt(row).isFinite() }

/**
 * Case-insensitively maps TD and AH to fixed colour keys, and any other code gets a key built from
 * its original spelling.
 */
private fun pdfDerivedLineColor(code: String): Color =
    composeColorToAwt(
        ChartChannelColors
            .resolve(
                code.uppercase().let { u ->
                    when (u) {
                        "TD" -> "derived:td"
                        "AH" -> "derived:ah"
                        else -> "derived:$code"
                    }
                },
                null,
                0,
                code.lowercase(),
                code,
            ),
    )

private fun pdfLineColorForChannel(ch: DeviceChannel, rawChannelIndex: Int): Color =
    composeColorToAwt(ChartChannelColors.resolveForDeviceChannel(rawChannelIndex, ch))

/**
 * Example: 3725 seconds gives "1:02:05". Hours do not wrap, so 90000 gives "25:00:00".
 */
private fun formatPeriodPdf(seconds: Int): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return String.format("%d:%02d:%02d", h, m, s)
}

/**
 * Converts raw readings to display values and turns gap values into NaN before rendering. It
 * passes a null device type because the series is already in display units.
 */
private fun buildChannelChartPng(
    rows: List<DataRow>,
    channelIndex: Int,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    thr: HazardThreshold?,
    lineColor: Color,
    lang: AppLanguage,
    smoothCurves: Boolean,
): ByteArray = buildSeriesChartPng(
    rows = rows,
    valueAt = { row ->
        val v = row.vals.getOrElse(channelIndex) { Double.NaN }
        if (v.isReportPdfChartGapValue(deviceType)) {
            Double.NaN
        } else {
            displayChannelValue(v, deviceType, rawChannelIndex)
        }
    },
    deviceType = null,
    thr = thr,
    lineColor = lineColor,
    lang = lang,
    smoothCurves = smoothCurves,
)

/**
 * Renders a 1200x340 PNG with grid, axis labels and optional dashed threshold lines. The series is
 * drawn as solid paths per continuous run within a session. Gap runs are drawn as dashed lines at
 * mid-height, and session changes as vertical dashed lines.
 */
private fun buildSeriesChartPng(
    rows: List<DataRow>,
    valueAt: (DataRow) -> Double,
    deviceType: DeviceType?,
    thr: HazardThreshold?,
    lineColor: Color,
    lang: AppLanguage,
    smoothCurves: Boolean,
): ByteArray {
    val width = 1200
    val height = 340
    val left = 96
    val right = 24
    val top = 24
    val bottom = 58
    val plotW = (width - left - right).toFloat()
    val plotH = (height - top - bottom).toFloat()
    val points = rows.map(valueAt)
    val valid = points.filter { !it.isReportPdfChartGapValue(deviceType) }
    // With no valid values the axis falls back to 0..1 so the grid still has a range.
    val rawMin = valid.minOrNull() ?: 0.0
    val rawMax = valid.maxOrNull() ?: 1.0
    // Pads by 12% of the range, with a minimum range of 0.1. Example: 20..25 gives pad 0.6 and an
    // axis of 19.4..25.6, while a flat 20 gives pad 0.012.
    val pad = (rawMax - rawMin).coerceAtLeast(0.1) * 0.12
    val yMin = rawMin - pad
    val yMax = rawMax + pad
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g.color = Color(250, 250, 250)
    g.fillRect(0, 0, width, height)

    val yTicks = 6
    val xTicks = 6
    val fmtX = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault())
    g.color = Color(229, 231, 235)
    g.font = g.font.deriveFont(11f)
    // Seven horizontal grid lines, from yMax at the top down to yMin, each labelled with one
    // decimal.
    for (i in 0..yTicks) {
        val y = (top + plotH * i / yTicks).toInt()
        g.drawLine(left, y, width - right, y)
        val value = yMax - (yMax - yMin) * (i.toDouble() / yTicks)
        g.color = Color(107, 114, 128)
        g.drawString(String.format("%.1f", value), 8, y + 4)
        g.color = Color(229, 231, 235)
    }
    for (i in 0..xTicks) {
        val x = (left + plotW * i / xTicks).toInt()
        g.drawLine(x, top, x, (top + plotH).toInt())
        // Labels come from evenly spaced row indexes, not evenly spaced times. Example: 100 rows
        // at i = 3 gives 99·3/6 = 49.5, truncated to row 49.
        val idx = (((rows.size - 1) * i).toFloat() / xTicks).toInt().coerceIn(0, rows.lastIndex)
        val label = fmtX.format(rows[idx].time)
        g.color = Color(107, 114, 128)
        g.drawString(label, x - 34, height - 12)
        g.color = Color(229, 231, 235)
    }

    g.color = Color(55, 65, 81)
    g.stroke = BasicStroke(1.4f)
    g.drawLine(left, top, left, (top + plotH).toInt())
    g.drawLine(left, (top + plotH).toInt(), width - right, (top + plotH).toInt())

    g.color = Color(55, 65, 81)
    g.font = g.font.deriveFont(12f)
    val yAxisLabel = I18n.string(lang, TrKey.CHART_AXIS_VALUE)
    val xAxisLabel = I18n.string(lang, TrKey.CHART_AXIS_TIME)
    g.drawString(yAxisLabel, 10, 14)
    g.drawString(xAxisLabel, width / 2 - 18, height - 2)

    // With one row the divisor is clamped to 1, so that point sits at the left edge.
    fun xOf(i: Int): Float = left + plotW * i / (rows.size - 1).coerceAtLeast(1)
    fun yOf(v: Double): Float {
        // Clamps to the plot area, so a threshold outside the data range is drawn on the top or
        // bottom edge.
        val frac = ((v - yMin) / (yMax - yMin).coerceAtLeast(1e-9)).coerceIn(0.0, 1.0)
        return (top + plotH * (1.0 - frac)).toFloat()
    }
    val thrStroke = BasicStroke(
        1.2f,
        BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_ROUND,
        1f,
        floatArrayOf(6f, 4f),
        0f,
    )
    // Threshold lines reuse the series colour at partial alpha (178), while their labels stay
    // fully opaque.
    val thrLineColor = Color(lineColor.red, lineColor.green, lineColor.blue, 178)
    val thrLabelColor = lineColor
    thr?.lo?.let { lo ->
        val loY = yOf(lo).toInt()
        g.stroke = thrStroke
        g.color = thrLineColor
        g.drawLine(left, loY, width - right, loY)
        g.color = thrLabelColor
        val s = String.format("%.1f", lo)
        g.drawString(I18n.string(lang, TrKey.CHART_PDF_THRESH_LO_FMT, s), width - right - 72, loY - 4)
    }
    thr?.hi?.let { hi ->
        val hiY = yOf(hi).toInt()
        g.stroke = thrStroke
        g.color = thrLineColor
        g.drawLine(left, hiY, width - right, hiY)
        g.color = thrLabelColor
        val s = String.format("%.1f", hi)
        g.drawString(I18n.string(lang, TrKey.CHART_PDF_THRESH_HI_FMT, s), width - right - 72, hiY - 4)
    }

    // Границы сессий — тонкий пунктир; разрывы данных — широкий пунктир на средней высоте графика.
    g.stroke = BasicStroke(2f)
    g.color = lineColor
    val sessionBoundaryStroke = BasicStroke(
        1f,
        BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_ROUND,
        0f,
        floatArrayOf(5f, 5f),
        0f,
    )
    val sessionBoundaryColor = Color(107, 114, 128, 140)
    val gapStroke = BasicStroke(
        2f,
        BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_ROUND,
        0f,
        floatArrayOf(10f, 7f),
        0f,
    )
    val solidStroke = BasicStroke(2f)
    // Gap dashes sit at the midpoint of the valid data, or at the axis midpoint when nothing is
    // valid.
    val gapYData = if (valid.isEmpty()) {
        (yMin + yMax) / 2.0
    } else {
        (valid.minOrNull()!! + valid.maxOrNull()!!) / 2.0
    }
    val gapY = yOf(gapYData)
    val gapColor = Color(lineColor.red, lineColor.green, lineColor.blue, 160)
    val plotBottom = (top + plotH).toInt()
    // Vertical dashed lines mark session changes at x positions from reportPdfSessionBoundaryX.
    for (bx in reportPdfSessionBoundaryX(rows) { xOf(it) }) {
        g.stroke = sessionBoundaryStroke
        g.color = sessionBoundaryColor
        g.drawLine(bx.toInt(), top, bx.toInt(), plotBottom)
    }

    // Сплошная линия по непрерывным отрезкам внутри одной сессии.
    var i = 0
    // Walks points once, alternating between gap runs and solid segments. Both kinds of run end at
    // a session change, so a line never joins two sessions.
    while (i < points.size) {
        if (points[i].isReportPdfChartGapValue(deviceType)) {
            val start = i
            // The i <= start clause lets the first gap point through without comparing it with the
            // previous row.
            while (i < points.size && points[i].isReportPdfChartGapValue(deviceType) &&
                (i <= start || rows[i].sessionNo == rows[i - 1].sessionNo)
            ) {
                i++
            }
            val end = i - 1
            g.stroke = gapStroke
            g.color = gapColor
            g.drawLine(xOf(start).toInt(), gapY.toInt(), xOf(end).toInt(), gapY.toInt())
            continue
        }
        g.stroke = solidStroke
        g.color = lineColor
        val seg = ArrayList<PlotPoint>(points.size)
        // A segment grows until a gap value or a session change, and each point is mapped to
        // pixels with xOf and yOf.
        while (i < points.size && !points[i].isReportPdfChartGapValue(deviceType) &&
            (seg.isEmpty() || rows[i].sessionNo == rows[i - 1].sessionNo)
        ) {
            seg.add(PlotPoint(xOf(i), yOf(points[i])))
            i++
        }
        // A lone valid point between gaps forms a one-point segment and is not drawn.
        if (seg.size >= 2) {
            val path = GeneralPath()
            for (cmd in buildPlotStrokeCommands(seg, smoothCurves)) {
                when (cmd) {
                    is PlotStrokeCmd.MoveTo -> path.moveTo(cmd.x, cmd.y)
                    is PlotStrokeCmd.LineTo -> path.lineTo(cmd.x, cmd.y)
                    is PlotStrokeCmd.CubicTo -> path.curveTo(
                        cmd.x1,
                        cmd.y1,
                        cmd.x2,
                        cmd.y2,
                        cmd.x,
                        cmd.y,
                    )
                }
            }
            g.draw(path)
        }
    }
    g.dispose()
    // Encodes the ARGB image as PNG bytes, which the PDF embeds via Image.getInstance.
    return ByteArrayOutputStream().use { out ->
        ImageIO.write(img, "png", out)
        out.toByteArray()
    }
}
