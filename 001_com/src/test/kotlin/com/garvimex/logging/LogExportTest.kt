package com.garvimex.logging

import com.garvimex.StoragePaths
import java.io.File
import java.nio.file.Files
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LogExportTest {
    private lateinit var root: File
    private lateinit var out: File

    @BeforeTest
    fun loggingIntoATempRoot() {
        root = Files.createTempDirectory("logroot").toFile()
        out = Files.createTempDirectory("logout").toFile()
        StoragePaths.setTestRootOverride(root.path)
        AppLogger.shutdown()
        AppLogger.start()
    }

    @AfterTest
    fun stopLogging() {
        AppLogger.shutdown()
        StoragePaths.setTestRootOverride(null)
        root.deleteRecursively()
        out.deleteRecursively()
    }

    @Test
    fun theArchiveHoldsTheLogAndOpensOnlyWithTheSecret() {
        // The root changes after logging started (Settings → System); the log follows it.
        root = Files.createTempDirectory("logroot2").toFile()
        StoragePaths.setTestRootOverride(root.path)
        AppLogger.info("Test", "marker-5150")
        val secret = PlatformLogging.logExportSecret()!!
        val target = File(out, "eclerk-log.zip")

        assertTrue(PlatformLogging.exportEncryptedLogs(target, secret))

        val zip = ZipFile(target, secret.toCharArray())
        val log = zip.fileHeaders.single { it.fileName.endsWith(".log") }
        assertEquals(EncryptionMethod.AES, log.encryptionMethod)
        assertEquals(AesKeyStrength.KEY_STRENGTH_256, log.aesExtraDataRecord.aesKeyStrength)
        val text = zip.getInputStream(log).use { it.reader(Charsets.UTF_8).readText() }
        assertTrue("marker-5150" in text, text)
        assertFailsWith<ZipException> {
            ZipFile(target, "wrong".toCharArray()).extractAll(File(out, "x").path)
        }
    }

    @Test
    fun theSecretIsKeptAndAnExistingFileIsReplaced() {
        val secret = PlatformLogging.logExportSecret()!!
        assertEquals(secret, PlatformLogging.logExportSecret())
        assertEquals(secret, StoragePaths.logExportSecretFile().readText())

        AppLogger.info("Test", "second export")
        val target = File(out, "eclerk-log.zip").apply { writeText("an older file under the same name") }
        assertTrue(PlatformLogging.exportEncryptedLogs(target, secret))
        assertTrue(ZipFile(target, secret.toCharArray()).isValidZipFile)
        assertTrue(ZipFile(target, secret.toCharArray()).fileHeaders.any { it.fileName.endsWith(".log") })
    }
}
