package com.garvimex.audit

import com.garvimex.AuditExporter
import com.garvimex.StoragePaths
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AuditStoreTest {
    @BeforeTest
    fun freshRoot() {
        StoragePaths.setTestRootOverride(Files.createTempDirectory("audit").toString())
        AuditStore.resetForTests()
    }

    @AfterTest
    fun clearRoot() = StoragePaths.setTestRootOverride(null)

    @Test
    fun appendedEntriesChainAndVerify() {
        AuditLogger.log(AuditAction.APP_START, "start", "tester")
        AuditLogger.log(AuditAction.CONFIG_WRITE, "SN 1001: name=Склад", "tester")
        AuditStore.reloadFromDiskForTests()

        val entries = AuditStore.all()
        assertEquals(listOf(1L, 2L), entries.map { it.id })
        assertEquals(AuditAction.CONFIG_WRITE, AuditLogger.entries().first().action)
        assertTrue(entries.all { it.integrityOk })
        assertTrue(AuditLogger.verifyChain())
    }

    @Test
    fun anAlteredEntryBreaksTheChain() {
        AuditLogger.log(AuditAction.APP_START, "start", "tester")
        AuditLogger.log(AuditAction.TEMPLATE_SAVE, "template A", "tester")
        val file = auditFile()
        file.writeText(file.readText().replace("template A", "template B"))
        AuditStore.reloadFromDiskForTests()

        assertFalse(AuditStore.all().last().integrityOk)
        assertFalse(AuditLogger.verifyChain())
    }

    @Test
    fun theExportMenuWritesCsvJsonAndPdf() {
        AuditLogger.log(AuditAction.TEMPLATE_SAVE, "template A", "tester")
        val rows = AuditLogger.entries()
        // No display here, so each export goes under its suggested name into the reports folder.
        val csv = AuditExporter.exportCsv(rows, "Org", "Audit")
        val json = AuditExporter.exportJson(rows, "Org", "Audit")
        val pdf = AuditExporter.exportPdf(rows, "Org", "Audit")

        assertTrue(csv.ok && json.ok && pdf.ok)
        assertTrue(java.io.File(csv.fileName!!).readText().contains("template A"))
        assertTrue(java.io.File(json.fileName!!).readText().contains("\"TEMPLATE_SAVE\""))
        assertEquals("%PDF", java.io.File(pdf.fileName!!).readBytes().copyOf(4).decodeToString())
    }
}
