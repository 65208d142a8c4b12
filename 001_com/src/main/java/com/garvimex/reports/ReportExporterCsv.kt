package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import java.io.File

/**
 * CSV table of measures: No., session, date/time, chosen channels in display units and
 * computed columns. Separator ";", a BOM at the start so spreadsheet programs read UTF-8 and Cyrillic;
 * a missing value is "n/a".
 */
internal fun writeCsvReport(data: DeviceData, settings: ReportSettings, output: File): File {
    val model = ReportExportModel(data, settings)
    val lang = settings.appLanguage
    val sep = ';'
    val text = buildString {
        append('\uFEFF')
        val header = buildList {
            add(I18n.string(lang, TrKey.DATA_COL_NO))
            add(I18n.string(lang, TrKey.DATA_COL_SESSION))
            add(I18n.string(lang, TrKey.DATA_COL_TIME))
            model.channels.indices.forEach { add(model.channelTitle(it)) }
            model.derivedColumns.forEach { add(it.title) }
        }
        append(header.joinToString(sep.toString()) { escapeReportCsvField(sep, it) }).append("\r\n")
        model.rows.forEachIndexed { i, row ->
            val cells = buildList {
                add((i + 1).toString())
                add(row.sessionNo.toString())
                add(fullDateTimeString(row.time))
                model.rawIndexes.forEach { raw ->
                    add(formatChannelValue(row.vals.getOrElse(raw) { Double.NaN }, model.deviceType, raw))
                }
                model.derivedColumns.forEach { col ->
                    val v = col.valueAt(row)
                    add(if (v.isFinite()) formatByDisplayPrecision(v) else "n/a")
                }
            }
            append(cells.joinToString(sep.toString()) { escapeReportCsvField(sep, it) }).append("\r\n")
        }
    }
    output.writeText(text, Charsets.UTF_8)
    return output
}

/**
 * Quotes only where a field contains the separator, a quote or a line break; inner
 * quotes are doubled.
 */
private fun escapeReportCsvField(sep: Char, s: String): String {
    val needs = s.contains(sep) || s.contains('"') || s.contains('\n') || s.contains('\r')
    return if (needs) "\"" + s.replace("\"", "\"\"") + "\"" else s
}
