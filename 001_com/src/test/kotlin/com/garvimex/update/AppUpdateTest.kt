package com.garvimex.update

import com.garvimex.stubs.StandInServer
import java.net.URI
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Update check and download against the update stand-in (stubs/update-server): the program's own check,
 * download and SHA-256 verification. The stand-in serves the Linux manifest for amd64 and arm64.
 */
class AppUpdateTest {
    private var server: StandInServer? = null

    @BeforeTest
    fun setUp() {
        AppUpdate.cacheDirOverrideForTests = Files.createTempDirectory("updates").toFile()
    }

    @AfterTest
    fun tearDown() {
        server?.close()
        AppUpdate.cacheDirOverrideForTests = null
    }

    @Test
    fun newerVersionIsOfferedAndItsPackageIsDownloadedAndVerified(): Unit = runBlocking {
        serve("--version", "2.0.2")
        val manifest = assertIs<UpdateCheckResult.Available>(AppUpdate.checkForUpdates(manual = true)).manifest
        assertEquals("2.0.2", manifest.versionSemver)

        assertTrue(AppUpdate.downloadPackage(manifest) { _, _ -> }.isSuccess)
        assertTrue(AppUpdate.verifyPackage(manifest).isSuccess)
        assertTrue(AppUpdate.hasDownloadedPackage(manifest))
    }

    @Test
    fun olderVersionIsNotOffered(): Unit = runBlocking {
        // Older only in the release segment: a compare on the last segment alone (9 > 7) would offer it.
        serve("--version", "2.0.0.9")
        assertEquals(UpdateCheckResult.UpToDate, AppUpdate.checkForUpdates(manual = false))
    }

    @Test
    fun packageWithAWrongHashIsRefusedAndDropped(): Unit = runBlocking {
        serve("--version", "2.0.2", "--bad-sha")
        val manifest = assertIs<UpdateCheckResult.Available>(AppUpdate.checkForUpdates(manual = true)).manifest
        assertTrue(AppUpdate.downloadPackage(manifest) { _, _ -> }.isSuccess)

        val verified = AppUpdate.verifyPackage(manifest)
        assertTrue(verified.isFailure)
        assertEquals("SHA-256 mismatch", verified.exceptionOrNull()?.message)
        assertFalse(AppUpdate.stagedPackageFile(manifest).exists())
    }

    private fun serve(vararg args: String) {
        server = StandInServer("update-server/UpdateServer.java", *args, port = manifestPort)
    }

    companion object {
        /**
         * AppUpdate reads the manifest override once per JVM, so it is set before AppUpdate's first
         * use (unless the build already set it) and every server of this class takes its port.
         */
        private val manifestPort: Int by lazy {
            if (System.getProperty("eclerk.update.testManifest").isNullOrBlank()) {
                System.setProperty(
                    "eclerk.update.testManifest",
                    "http://127.0.0.1:${StandInServer.freePort()}/update-linux.json",
                )
            }
            val url = checkNotNull(AppUpdate.testManifestUrl()) {
                "AppUpdate was used before eclerk.update.testManifest was set"
            }
            URI(url).port
        }
    }
}
