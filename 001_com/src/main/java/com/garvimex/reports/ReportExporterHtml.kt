package com.garvimex.reports

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelValue
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.theme.ChartChannelColors
import java.io.File
import java.time.Instant
import java.util.Base64
import java.util.Locale
import kotlin.math.abs

/**
 * HTML report in one file: details, charts, summary, data table and violations, the same
 * sections and data as the PDF. Charts are drawn by the chart library, whose code is embedded whole
 * (plotlyJs), so the report opens offline. Without that code, channels are drawn as
 * PNG images by the same renderer as the PDF.
 */
internal fun writeHtmlReport(
    data: DeviceData,
    settings: ReportSettings,
    output: File,
    plotlyJs: ByteArray?,
): File {
    val m = ReportExportModel(data, settings)
    val lang = settings.appLanguage
    val rows = m.rows
    val html = StringBuilder(64 * 1024 + (plotlyJs?.size ?: 0))
    html.append("<!DOCTYPE html>\n<html lang=\"").append(lang.code).append("\">\n<head>\n<meta charset=\"utf-8\">\n")
    html.append("<title>").append(esc(settings.docName.ifBlank { "EClerk" })).append("</title>\n")
    html.append("<style>\n").append(REPORT_HTML_CSS).append("</style>\n")
    val chartSeries = if (settings.includeChart && rows.isNotEmpty()) buildHtmlChartSeries(m) else emptyList()
    val usePlotly = plotlyJs != null && chartSeries.isNotEmpty()
    if (usePlotly) {
        html.append("<script>\n").append(String(plotlyJs, Charsets.UTF_8)).append("\n</script>\n")
    }
    html.append("</head>\n<body>\n")

    html.append("<h1>").append(esc(settings.docName)).append("</h1>\n")
    html.append("<p class=\"subtitle\">").append(label(lang, TrKey.REPORT_DOC_DATE_LABEL))
        .append(esc(dateTimeString(Instant.now()))).append("</p>\n")

    // Details and recording period
    val first = data.sessions.firstOrNull()
    val last = data.sessions.lastOrNull()
    val dev = settings.device
    html.append("<table class=\"meta\"><tr><td>\n")
    html.append("<b>").append(label(lang, TrKey.REPORT_RECORDING_TIME_LABEL)).append("</b><br>")
    html.append(label(lang, TrKey.DATA_META_START)).append(esc(first?.startDateTime?.let { dateTimeString(it) } ?: "—")).append("<br>")
    html.append(label(lang, TrKey.DATA_META_END)).append(esc(last?.endDateTime?.let { dateTimeString(it) } ?: "—")).append("<br>")
    html.append(label(lang, TrKey.REPORT_RECORDING_FREQUENCY)).append(m.recordingIntervalSec).append(' ')
        .append(esc(I18n.string(lang, TrKey.DATA_SEC_SHORT))).append("<br><br>")
    html.append("<b>").append(label(lang, TrKey.REPORT_VALUE_FILTERS_LABEL)).append("</b><br>").append(htmlFilterDescription(m)).append("\n")
    html.append("</td><td>\n")
    html.append(label(lang, TrKey.REPORT_OBJECT)).append(esc(settings.objectName)).append("<br>")
    html.append(label(lang, TrKey.REPORT_ORGANIZATION)).append(esc(settings.organization)).append("<br>")
    html.append(label(lang, TrKey.REPORT_EXECUTOR)).append(esc(settings.executor)).append("<br>")
    html.append(label(lang, TrKey.DEVICE_TYPE_LABEL)).append(esc(dev?.typeTitle ?: "—")).append("<br>")
    html.append(label(lang, TrKey.DEVICE_SERIAL_LABEL)).append(esc(dev?.serialNumber?.toString() ?: "—")).append("<br>")
    html.append(label(lang, TrKey.CONFIG_DEVICE_NAME)).append(esc(dev?.name ?: "—")).append("\n")
    html.append("</td></tr></table>\n")
    m.dewPointNote?.let { html.append("<p>").append(label(lang, TrKey.CHART_DERIVED_TD_LABEL)).append(esc(it)).append("</p>\n") }

    if (chartSeries.isNotEmpty()) {
        html.append("<h2>").append(esc(I18n.string(lang, TrKey.REPORT_SECTION_CHART))).append("</h2>\n")
        chartSeries.forEachIndexed { i, s ->
            html.append("<h3 style=\"color:").append(s.colorHex).append("\">").append(esc(s.title)).append("</h3>\n")
            if (usePlotly) {
                html.append("<div class=\"chart\" id=\"chart-").append(i).append("\"></div>\n")
            } else {
                s.fallbackPng()?.let { png ->
                    html.append("<img class=\"chart-img\" alt=\"").append(esc(s.title)).append("\" src=\"data:image/png;base64,")
                        .append(Base64.getEncoder().encodeToString(png)).append("\">\n")
                }
            }
        }
        if (usePlotly) {
            html.append("<script>\n")
            chartSeries.forEachIndexed { i, s -> html.append(plotlyChartScript("chart-$i", s, rows, lang)) }
            html.append("</script>\n")
        }
    }

    if (settings.includeSummary && m.channels.isNotEmpty() && rows.isNotEmpty()) {
        html.append("<h2>").append(esc(I18n.string(lang, TrKey.REPORT_SECTION_SUMMARY))).append("</h2>\n")
        html.append(htmlSummaryTable(m))
    }

    if (settings.includeTable) {
        html.append("<h2>").append(esc(I18n.string(lang, TrKey.REPORT_SECTION_DATA_TABLE)))
            .append(" (").append(rows.size).append(")</h2>\n")
        html.append(htmlDataTable(m, rows))
    }

    if (settings.includeViolations) {
        html.append("<h2>").append(esc(reportViolationsSectionTitle(lang))).append("</h2>\n")
        if (!violationThresholdsConfigured(m.thresholds)) {
            html.append("<p class=\"muted\">").append(esc(reportViolationsNoThresholdsMessage(lang))).append("</p>\n")
        } else if (m.violationRows.isEmpty()) {
            html.append("<p class=\"ok\">").append(esc(reportViolationsNoneMessage(lang))).append("</p>\n")
        } else {
            html.append("<p class=\"bad\">").append(esc(reportViolationsCountLabel(m.violationRows.size, lang))).append("</p>\n")
            html.append(htmlDataTable(m, m.violationRows))
        }
    }
    html.append("</body>\n</html>\n")
    output.writeText(html.toString(), Charsets.UTF_8)
    return output
}

/** HTML chart series: values in display units by report row, NaN is a gap. */
private class HtmlChartSeries(
    val title: String,
    val colorHex: String,
    val threshold: HazardThreshold?,
    val yAtRow: (Int) -> Double?,
    /** PNG of the same series in case the chart library code is missing; computed only then. */
    val fallbackPng: () -> ByteArray?,
)

private fun buildHtmlChartSeries(m: ReportExportModel): List<HtmlChartSeries> {
    val rows = m.rows
    val lang = m.settings.appLanguage
    val out = ArrayList<HtmlChartSeries>()
    m.channels.forEachIndexed { ci, ch ->
        val raw = m.rawIndexes[ci]
        val y: (Int) -> Double? = { i ->
            displayChannelValue(rows[i].vals.getOrElse(raw) { Double.NaN }, m.deviceType, raw).takeIf { it.isFinite() }
        }
        // A channel with no values is not drawn, as in the PDF.
        if (rows.indices.none { y(it) != null }) return@forEachIndexed
        out += HtmlChartSeries(
            title = m.channelTitle(ci),
            colorHex = colorHex(ChartChannelColors.resolveForDeviceChannel(raw, ch)),
            threshold = m.displayThresholds[ci],
            yAtRow = y,
            fallbackPng = { reportExportChannelChartPng(m.channelRows, ci, raw, m.deviceType, m.displayThresholds[ci], lang) },
        )
    }
    m.derivedColumns.forEach { col ->
        val y: (Int) -> Double? = { i -> col.valueAt(rows[i]).takeIf { it.isFinite() } }
        if (rows.indices.none { y(it) != null }) return@forEach
        val key = if (col.code.equals("Td", true)) ChartChannelColors.DERIVED_TD_KEY else ChartChannelColors.DERIVED_AH_KEY
        out += HtmlChartSeries(
            title = col.title,
            colorHex = colorHex(ChartChannelColors.resolve(key, null, 0, col.code.lowercase(), col.code)),
            threshold = null,
            yAtRow = y,
            fallbackPng = { null },
        )
    }
    return out
}

/**
 * Plotly.newPlot for one series: a solid line over the points (x is the row number, a gap
 * between sessions), a dashed line across data gaps, vertical session borders and threshold
 * lines. X axis labels are times.
 */
private fun plotlyChartScript(divId: String, s: HtmlChartSeries, rows: List<DataRow>, lang: AppLanguage): String {
    val series = buildReportPlotlySeries(rows, s.yAtRow)
    val (tickVals, tickText) = reportPlotlyTickAxis(rows)
    val values = rows.indices.mapNotNull(s.yAtRow)
    val mid = if (values.isEmpty()) 0.0 else (values.min() + values.max()) / 2.0
    val traces = StringBuilder()
    traces.append("{x:").append(jsNumbers(series.map { it.x }))
        .append(",y:").append(jsNumbers(series.map { it.y }))
        .append(",type:'scatter',mode:'lines',connectgaps:false,name:").append(jsString(s.title))
        .append(",line:{color:'").append(s.colorHex).append("',width:2}}")
    reportPlotlyNaGapRanges(rows, s.yAtRow).forEach { (a, b) ->
        traces.append(",{x:[").append(a).append(',').append(b).append("],y:[")
            .append(jsNumber(mid)).append(',').append(jsNumber(mid))
            .append("],type:'scatter',mode:'lines',hoverinfo:'skip',showlegend:false,")
            .append("line:{color:'").append(s.colorHex).append("',width:2,dash:'dash'},opacity:0.6}")
    }
    val shapes = ArrayList<String>()
    reportPlotlySessionBoundaryX(rows).forEach { x ->
        shapes += "{type:'line',xref:'x',yref:'paper',x0:${jsNumber(x)},x1:${jsNumber(x)},y0:0,y1:1," +
            "line:{color:'rgba(107,114,128,0.55)',width:1,dash:'dot'}}"
    }
    listOfNotNull(s.threshold?.lo, s.threshold?.hi).forEach { v ->
        shapes += "{type:'line',xref:'paper',yref:'y',x0:0,x1:1,y0:${jsNumber(v)},y1:${jsNumber(v)}," +
            "line:{color:'${s.colorHex}',width:1.2,dash:'dash'},opacity:0.7}"
    }
    return buildString {
        append("Plotly.newPlot('").append(divId).append("',[").append(traces).append("],{")
        append("margin:{l:60,r:20,t:10,b:60},showlegend:false,hovermode:'closest',")
        append("xaxis:{title:").append(jsString(I18n.string(lang, TrKey.CHART_AXIS_TIME)))
            .append(",tickvals:").append(jsNumbers(tickVals)).append(",ticktext:[")
            .append(tickText.joinToString(",") { jsString(it) }).append("]},")
        append("yaxis:{title:").append(jsString(I18n.string(lang, TrKey.CHART_AXIS_VALUE))).append("},")
        append("shapes:[").append(shapes.joinToString(",")).append("]")
        append("},{displaylogo:false,responsive:true});\n")
    }
}

// A requisites label from the text tables, escaped, with its colon.
private fun label(lang: AppLanguage, key: TrKey): String = esc(I18n.string(lang, key)) + ": "

private fun htmlFilterDescription(m: ReportExportModel): String {
    val s = m.settings
    val lines = ArrayList<String>()
    m.channels.indices.forEach { ci ->
        val f = m.channelFilters.getOrNull(m.rawIndexes[ci]) ?: return@forEach
        if (f.enabled) {
            lines += "${m.channelTitle(ci)}: " +
                I18n.string(s.appLanguage, TrKey.REPORT_FILTER_BOUNDS_FMT, f.maxStr.ifBlank { "—" }, f.minStr.ifBlank { "—" })
        }
    }
    if (s.timeFilterEnabled) lines += "${I18n.string(s.appLanguage, TrKey.DATA_COL_TIME)}: ${s.timeFrom} — ${s.timeTo}"
    return if (lines.isEmpty()) "—" else lines.joinToString("<br>") { esc(it) }
}

private fun htmlSummaryTable(m: ReportExportModel): String {
    val lang = m.settings.appLanguage
    val stats = m.statistics
    fun statValue(i: Int, s: ChannelStats, v: Double): String =
        if (s.count == 0) "n/a" else formatChannelValue(v, m.deviceType, m.rawIndexes.getOrElse(i) { i })
    val metricRows = buildList {
        add(I18n.string(lang, TrKey.REPORT_RECORDING_FREQUENCY) to stats.channelStats.map { "${m.recordingIntervalSec} ${I18n.string(lang, TrKey.DATA_SEC_SHORT)}" })
        add(I18n.string(lang, TrKey.REPORT_POINTS_COUNT) to stats.channelStats.map { it.count.toString() })
        add(I18n.string(lang, TrKey.COMMON_MINIMUM) to stats.channelStats.mapIndexed { i, s -> statValue(i, s, s.min) })
        add(I18n.string(lang, TrKey.COMMON_MAXIMUM) to stats.channelStats.mapIndexed { i, s -> statValue(i, s, s.max) })
        add(I18n.string(lang, TrKey.COMMON_AVERAGE) to stats.channelStats.mapIndexed { i, s -> statValue(i, s, s.mean) })
        add(I18n.string(lang, TrKey.REPORT_STDDEV) to stats.channelStats.mapIndexed { i, s -> statValue(i, s, s.stdDev) })
        add("MKT, °C" to stats.channelStats.map { s ->
            if (s.count == 0) "n/a" else s.mkt?.let { formatByDisplayPrecision(it) } ?: "—"
        })
    }
    val violationRows = if (shouldIncludeViolationSummaryRows(stats, m.thresholds)) buildViolationSummaryRows(stats) else emptyList()
    return buildString {
        append("<table class=\"grid\"><tr><th></th>")
        m.channels.indices.forEach { append("<th>").append(esc(m.channelTitle(it))).append("</th>") }
        append("</tr>\n")
        metricRows.forEach { (title, values) -> append(htmlMetricRow(title, values, false)) }
        violationRows.forEach { (title, values) -> append(htmlMetricRow(title, values, true)) }
        append("</table>\n")
    }
}

private fun htmlMetricRow(title: String, values: List<String>, highlight: Boolean): String = buildString {
    append(if (highlight) "<tr class=\"hl\">" else "<tr>")
    append("<td><b>").append(esc(title)).append("</b></td>")
    values.forEach { append("<td class=\"num\">").append(esc(it)).append("</td>") }
    append("</tr>\n")
}

/** Table of (full) rows for the chosen channels; cells out of thresholds are highlighted. */
private fun htmlDataTable(m: ReportExportModel, tableRows: List<DataRow>): String = buildString {
    val lang = m.settings.appLanguage
    append("<table class=\"grid data\"><tr><th>").append(esc(I18n.string(lang, TrKey.DATA_COL_NO)))
        .append("</th><th>").append(esc(I18n.string(lang, TrKey.DATA_COL_SESSION)))
        .append("</th><th>").append(esc(I18n.string(lang, TrKey.DATA_COL_TIME))).append("</th>")
    m.channels.indices.forEach { append("<th>").append(esc(m.channelTitle(it))).append("</th>") }
    m.derivedColumns.forEach { append("<th>").append(esc(it.title)).append("</th>") }
    append("</tr>\n")
    tableRows.forEachIndexed { i, row ->
        append("<tr><td>").append(i + 1).append("</td><td>").append(row.sessionNo)
            .append("</td><td>").append(esc(fullDateTimeString(row.time))).append("</td>")
        m.rawIndexes.forEachIndexed { ci, raw ->
            val v = row.vals.getOrElse(raw) { Double.NaN }
            val bad = !v.isNaN() && violatesHazard(m.thresholds.getOrNull(ci), v)
            append(if (bad) "<td class=\"num bad-cell\">" else "<td class=\"num\">")
                .append(esc(formatChannelValue(v, m.deviceType, raw))).append("</td>")
        }
        m.derivedColumns.forEach { col ->
            val v = col.valueAt(row)
            append("<td class=\"num\">").append(if (v.isFinite()) esc(formatByDisplayPrecision(v)) else "n/a").append("</td>")
        }
        append("</tr>\n")
    }
    append("</table>\n")
}

private fun colorHex(c: Color): String = "#%06X".format(c.toArgb() and 0xFFFFFF)

/** Number for JS: an integer without a fraction, else up to 6 decimals without trailing zeros. */
private fun jsNumber(v: Double): String {
    if (v == Math.rint(v) && abs(v) < 1e15) return v.toLong().toString()
    return String.format(Locale.ROOT, "%.6f", v).trimEnd('0').trimEnd('.')
}

private fun jsNumbers(values: List<Double?>): String =
    values.joinToString(",", "[", "]") { v -> if (v == null || !v.isFinite()) "null" else jsNumber(v) }

private fun jsString(s: String): String = buildString {
    append('\'')
    s.forEach { c ->
        when (c) {
            '\\' -> append("\\\\")
            '\'' -> append("\\'")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '<' -> append("\\u003c")
            else -> append(c)
        }
    }
    append('\'')
}

private fun esc(s: String): String = buildString(s.length) {
    s.forEach { c ->
        when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            else -> append(c)
        }
    }
}

private const val REPORT_HTML_CSS = """
body { font-family: "DejaVu Sans", Arial, sans-serif; color: #111827; margin: 24px; font-size: 13px; }
h1 { text-align: center; font-size: 22px; margin: 0 0 4px; }
h2 { font-size: 16px; margin: 22px 0 8px; }
h3 { font-size: 13px; margin: 12px 0 4px; }
.subtitle { text-align: center; color: #1f4799; font-style: italic; margin: 0 0 16px; }
table.meta { width: 100%; border-collapse: collapse; margin-bottom: 12px; }
table.meta td { border: 1px solid #c8d4e8; padding: 8px; vertical-align: top; width: 50%; }
table.grid { border-collapse: collapse; margin-bottom: 12px; }
table.grid th { background: #1f3f6f; color: #fff; padding: 3px 6px; border: 1px solid #c8d4e8; white-space: nowrap; }
table.grid td { border: 1px solid #e5e7eb; padding: 2px 6px; white-space: nowrap; }
table.grid tr:nth-child(odd) td { background: #f9fafb; }
table.grid tr.hl td { background: #fff7ed; }
td.num { text-align: right; }
td.bad-cell { background: #ffeeee !important; }
.chart { width: 100%; height: 340px; }
.chart-img { max-width: 100%; }
.muted { color: #6b7280; }
.ok { color: #16a34a; font-weight: bold; }
.bad { color: #dc2626; font-weight: bold; }
"""
