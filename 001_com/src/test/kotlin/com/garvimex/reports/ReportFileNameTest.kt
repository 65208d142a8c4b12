package com.garvimex.reports

import com.garvimex.ReportExportNaming
import com.garvimex.StoragePaths
import com.garvimex.common.ReportFileNamePart
import com.garvimex.common.ReportFileNamePrefs
import com.garvimex.common.ReportFileNameProfile
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The report file-name scheme and the file naming of a chart PNG in `<root>/charts`. */
class ReportFileNameTest {
    @AfterTest
    fun restoreDefaults() {
        ReportFileNamePrefs.setParts(ReportFileNameProfile.Manual, emptyList())
        StoragePaths.setTestRootOverride(null)
    }

    @Test
    fun reportNameFollowsTheSavedPartsOfItsProfile() {
        val device = ReportSamples.device()
        // As the settings editor saves it: duplicates and Date/Time beside DateTime are dropped.
        ReportFileNamePrefs.setParts(
            ReportFileNameProfile.Manual,
            listOf(ReportFileNamePart.DocName, ReportFileNamePart.Serial, ReportFileNamePart.Date, ReportFileNamePart.DateTime, ReportFileNamePart.Serial),
        )
        assertEquals(
            listOf(ReportFileNamePart.DocName, ReportFileNamePart.Serial, ReportFileNamePart.DateTime),
            ReportFileNamePrefs.parts(ReportFileNameProfile.Manual),
        )

        val manual = ReportExportNaming.defaultReportFileName("pdf", " Акт: склад/1 ", device, ".PDF")
        assertTrue(Regex("""Акт_ склад_1-12345-\d{4}-\d{2}-\d{2}_\d{6}\.pdf""").matches(manual), manual)
        assertEquals("12345.csv", ReportExportNaming.defaultReportFileName("csv", "Акт", device, "csv", ReportFileNameProfile.AutoSave))

        // Nothing to name the file by: the report kind stands in.
        ReportFileNamePrefs.setParts(ReportFileNameProfile.Manual, listOf(ReportFileNamePart.DeviceName))
        assertEquals("xlsx.xlsx", ReportExportNaming.defaultReportFileName("xlsx", "", null, "xlsx"))
    }

    @Test
    fun chartPngIsNamedFromItsLabelAndNeverOverwritesOne() {
        val root = Files.createTempDirectory("charts").toFile()
        StoragePaths.setTestRootOverride(root.path)

        // The path exportChartToImage takes once the screen capture is made.
        val name = ReportExportNaming.defaultChartPngName("Камера 1/верх")
        assertTrue(Regex("""Камера 1_верх-\d{4}-\d{2}-\d{2}_\d{6}\.png""").matches(name), name)
        val first = ReportExportNaming.uniqueFileIn(StoragePaths.chartsDir(), name)
        assertEquals(File(root, "charts/$name"), first)
        first.writeBytes(byteArrayOf(1))
        assertEquals(name.removeSuffix(".png") + " (2).png", ReportExportNaming.uniqueFileIn(StoragePaths.chartsDir(), name).name)
    }
}
