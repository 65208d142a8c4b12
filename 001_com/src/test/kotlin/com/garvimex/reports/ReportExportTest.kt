package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.StoragePaths
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.audit.AuditStore
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.ui.report.ReportExportKind
import com.garvimex.ui.report.buildReportSettings
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * A report written in each format from the Report screen's settings
 * ([buildReportSettings]) through [ReportExporter] / [ReportExportController], then read back.
 */
class ReportExportTest {
    private val dir: File = Files.createTempDirectory("report").toFile()
    private val device = ReportSamples.device()
    private val data = ReportSamples.data(device)
    private val lang = AppLanguage.RU

    @BeforeTest
    fun deviceUnitsAndARoot() {
        DisplayUnitsPrefs.setTemperatureUnit(TemperatureDisplayUnit.CELSIUS)
        StoragePaths.setTestRootOverride(dir.path)
        AuditStore.resetForTests()
    }

    @AfterTest
    fun clearRoot() = StoragePaths.setTestRootOverride(null)

    @Test
    fun pdfHoldsRequisitesAllRowsAndViolations() {
        val out = ReportExporter.exportPdf(data, ReportSamples.settings(device), File(dir, "r.pdf"))

        val reader = PdfReader(out.absolutePath)
        val pages = reader.numberOfPages
        val text = (1..pages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
        reader.close()
        // Only digits and Latin text are asserted: without a Cyrillic TTF on the machine the program
        // falls back to Helvetica/Cp1251, whose Cyrillic does not extract cleanly.
        assertTrue("12345" in text, "serial number in the requisites")
        assertTrue(Regex("""\(9 \S+\)""") in text, "detail table counts all 9 rows")
        assertTrue(Regex(""":\s*5\s""") in text, "5 rows break a threshold")
        assertTrue(pages >= 3 && Regex("""\S+ $pages \S+ $pages""") in text, "page footer stamped")
        assertEquals(listOf("r.pdf"), AuditLogger.entries().filter { it.action == AuditAction.REPORT_EXPORT }.map { it.detail })
    }

    @Test
    fun modernXlsxKeepsOnlyTheSelectedChannel() {
        // Only RH (raw channel 1): its own threshold (≤ 75 %) must be applied, not T's 2..8 °C.
        val settings = ReportSamples.settings(device, channels = setOf(1))
        val out = ReportExporter.exportXls(data, settings, File(dir, "r.xlsx"), ReportXlsFormat.Modern)

        XSSFWorkbook(out).use { wb ->
            val rows = wb.getSheet("Данные")
            assertEquals(4, rows.getRow(0).lastCellNum.toInt(), "№, session, time, RH")
            assertEquals(ReportSamples.rh.flatMap { it.toList() }, (1..9).map { rows.getRow(it).getCell(3).numericCellValue })
            assertEquals(listOf(1.0, 1.0, 1.0, 1.0, 1.0, 2.0, 2.0, 2.0, 2.0), (1..9).map { rows.getRow(it).getCell(1).numericCellValue })

            val violations = wb.getSheet("Нарушения")
            assertEquals(listOf(80.0, 76.0), (1..violations.lastRowNum).map { violations.getRow(it).getCell(3).numericCellValue })

            val summary = wb.getSheet("Отчёт").textRows()
            assertEquals(listOf("9"), summary.getValue(I18n.string(lang, TrKey.REPORT_POINTS_COUNT)))
            assertEquals(listOf("2"), summary.getValue("Нарушений (верх.)"))
            assertTrue(wb.getSheet(I18n.string(lang, TrKey.REPORT_SECTION_CHART)) != null, "chart sheet")
        }
    }

    @Test
    fun legacyXlsxPutsSessionsSideBySideAndHonoursTheTimeFilter() {
        val plain = ReportExporter.exportXls(data, ReportSamples.settings(device), File(dir, "legacy.xlsx"), ReportXlsFormat.Legacy)
        XSSFWorkbook(plain).use { wb ->
            val sheet = wb.getSheet("Страница 1")
            val head = sheet.getRow(0)
            assertEquals("Акт 7", head.getCell(0).stringCellValue)
            assertEquals(listOf("Время.Сессия 1", "T, °C", "RH, %", "Время.Сессия 2", "T, °C", "RH, %"), (1..6).map { head.getCell(it).stringCellValue })
            assertEquals("Серийный номер: 12345", sheet.getRow(5).getCell(0).stringCellValue)
            assertEquals(ReportSamples.t[0].toList(), (1..5).map { sheet.getRow(it).getCell(2).number() })
            assertEquals(ReportSamples.rh[1].toList(), (1..4).map { sheet.getRow(it).getCell(6).number() })
            assertEquals(null, sheet.getRow(5).getCell(4), "session 2 has only 4 points")
        }

        // A time filter covering the first 3 points of session 2 takes the filtered writer.
        val filtered = ReportSamples.settings(device, from = ReportSamples.start2, to = ReportSamples.start2.plusSeconds(120))
        val out = ReportExporter.exportXls(data, filtered, File(dir, "legacy-filtered.xlsx"), ReportXlsFormat.Legacy)
        XSSFWorkbook(out).use { wb ->
            val sheet = wb.getSheet("Страница 1")
            assertEquals(listOf(3.0, 8.5, 8.0), (1..3).map { sheet.getRow(it).getCell(5).number() })
            assertEquals(null, sheet.getRow(4)?.getCell(5), "4th point is after the interval")
            assertEquals(null, sheet.getRow(1).getCell(1), "session 1 is outside the interval")
        }
    }

    @Test
    fun legacyXlsxWritesOnlyThePointsReadFromAPartlyLoadedSession() {
        // The catalog says 5 points but only 3 arrived (DeviceData logs a partial parse).
        val s = SessionInfo(0, 5 * 4L - 1, instantToDeviceEpochSeconds(ReportSamples.start1), device.type, ReportSamples.PERIOD)
        val partial = DeviceData.Builder(device.adjust, listOf(s)).apply { parseData(s, ByteArray(3 * 4) { 0x40 }) }.build()

        val out = ReportExporter.exportXls(partial, ReportSamples.settings(device), File(dir, "partial.xlsx"), ReportXlsFormat.Legacy)
        XSSFWorkbook(out).use { wb ->
            val sheet = wb.getSheet("Страница 1")
            assertEquals(listOf(true, true, true, false, false), (1..5).map { sheet.getRow(it)?.getCell(2) != null })
        }
    }

    @Test
    fun csvFromTheAutoSaveControllerHasOneRowPerPointInTheInterval() {
        val settings = ReportSamples.settings(device, from = ReportSamples.start2, to = ReportSamples.start2.plusSeconds(120))
        val out = runBlocking { ReportExportController.export(ReportExportKind.Csv, data, settings, File(dir, "r.csv")) }

        val text = out.readText(Charsets.UTF_8)
        assertTrue(text.startsWith("\uFEFF"), "BOM for Excel")
        val lines = text.removePrefix("\uFEFF").trimEnd().split("\r\n").map { it.split(';') }
        assertEquals(4, lines.size, "header + 3 rows")
        assertEquals(5, lines[0].size)
        assertEquals(listOf("1", "2", "3"), lines.drop(1).map { it[0] })
        assertEquals(listOf("2", "2", "2"), lines.drop(1).map { it[1] })
        assertEquals(listOf(3.0, 8.5, 8.0), lines.drop(1).map { it[3].replace(',', '.').toDouble() })
        assertEquals(listOf(45.0, 50.0, 75.0), lines.drop(1).map { it[4].replace(',', '.').toDouble() })
    }

    @Test
    fun htmlEmbedsPlotlyWithTheChannelSeriesAndThresholds() {
        val out = ReportExporter.export(ReportExportKind.Html, data, ReportSamples.settings(device), File(dir, "r.html"))

        val html = out.readText()
        assertTrue("plotly.js v2.35.2" in html, "Plotly is embedded for offline viewing")
        // x is the row index; a null point at 4.5 breaks the line between the two sessions.
        assertTrue("{x:[0,1,2,3,4,4.5,5,6,7,8],y:[4,9,5,1,6,null,3,8.5,8,5]" in html, "T series")
        assertTrue("y:[50,60,80,55,70,null,45,50,75,76]" in html, "RH series")
        assertTrue("x0:4.5,x1:4.5" in html, "session boundary")
        assertTrue("y0:2,y1:2" in html && "y0:8,y1:8" in html && "y0:75,y1:75" in html, "threshold lines")
        assertTrue(reportViolationsCountLabel(5, lang) in html)
    }

    private fun Sheet.textRows(): Map<String, List<String>> =
        (0..lastRowNum).mapNotNull { getRow(it) }.filter { it.getCell(0) != null && it.lastCellNum > 1 }
            .associate { r -> r.getCell(0).stringCellValue to (1 until r.lastCellNum).map { r.getCell(it).stringCellValue } }

    private fun org.apache.poi.ss.usermodel.Cell.number(): Double = stringCellValue.replace(',', '.').toDouble()
}

/**
 * An EClerk-M-RHT (SN 12345) with alarm thresholds in its config, and two recorded sessions made the
 * way the demo pack makes them ([DeviceData.Builder.storeParsedSession]).
 *
 * Against the report thresholds T 2..8 °C and RH ≤ 75 %, five rows break a threshold:
 * T 9.0, RH 80, T 1.0 (session 1) and T 8.5, RH 76 (session 2); T 8.0 and RH 75 sit on the bound.
 */
internal object ReportSamples {
    const val PERIOD = 60
    val start1: Instant = Instant.parse("2024-03-01T10:00:00Z")
    val start2: Instant = Instant.parse("2024-03-02T10:00:00Z")
    val t = listOf(doubleArrayOf(4.0, 9.0, 5.0, 1.0, 6.0), doubleArrayOf(3.0, 8.5, 8.0, 5.0))
    val rh = listOf(doubleArrayOf(50.0, 60.0, 80.0, 55.0, 70.0), doubleArrayOf(45.0, 50.0, 75.0, 76.0))

    fun device(): Device {
        val type = DeviceType.ECLERK_M_RHT
        val config = DeviceConfig(ByteArray(81).also { it[0] = 81 }).apply {
            name = "Склад 1"
            periodSeconds = PERIOD
            hazardLvlLo = DeviceHazardCodec.encodeHazardMainValue(type, 2.0)
            hazardLvlHi = DeviceHazardCodec.encodeHazardMainValue(type, 8.0)
            hazardLvlLo2 = 32768
            hazardLvlHi2 = DeviceHazardCodec.encodeHazardRhValue(75.0)
        }
        // stype 0x09: extended, SHT21 sensor; exid bit 0: alarm thresholds in the config.
        return Device.fromEcl(type, 12345, config, null, 0x09, 0x0001, byteArrayOf(2, 1, 0, 7))
    }

    fun data(device: Device): DeviceData {
        var address = 0L
        val sessions = listOf(start1 to t[0].size, start2 to t[1].size).map { (start, n) ->
            val bytes = n * 4L
            SessionInfo(address, address + bytes - 1, instantToDeviceEpochSeconds(start), device.type, PERIOD)
                .also { address += bytes }
        }
        val builder = DeviceData.Builder(device.adjust, sessions)
        sessions.forEachIndexed { i, s -> builder.storeParsedSession(s, listOf(t[i], rh[i]), t[i].size, t[i].size * 4) }
        return builder.build()
    }

    /** Thresholds as typed on the Report screen, in UI channel order (T, RH). */
    val filters = listOf(ChannelFilter(true, maxStr = "8", minStr = "2"), ChannelFilter(true, maxStr = "75"))

    fun settings(
        device: Device,
        channels: Set<Int>? = null,
        from: Instant? = null,
        to: Instant? = null,
    ): ReportSettings = buildReportSettings(
        docName = "Акт 7",
        objName = "Камера 3",
        orgName = "ООО Холод",
        executor = "Иванов",
        appliedChannelFilters = filters,
        appliedTimeFilterEnabled = from != null,
        appliedTimeFrom = from?.let(::formatReportIntervalInput).orEmpty(),
        appliedTimeTo = to?.let(::formatReportIntervalInput).orEmpty(),
        includeDerivedDewPoint = false,
        includeDerivedAbsoluteHumidity = false,
        selectedChannelIndexes = channels,
        selectedSessionIndexes = null,
        device = device,
        appLang = AppLanguage.RU,
    )
}
