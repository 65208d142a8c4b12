package com.garvimex.audit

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
}
