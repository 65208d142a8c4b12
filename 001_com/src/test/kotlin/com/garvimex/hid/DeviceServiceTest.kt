package com.garvimex.hid

import com.garvimex.StoragePaths
import com.garvimex.device.DeviceType
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.fail

/**
 * DeviceService started as the program starts it, against the stand-in logger
 * (stubs/hidapi-standin, default: one EClerk-M-RHT, SN 123456, path standin://garvimex/1).
 * Needs -Djna.library.path=<basedir>/stubs/hidapi-standin/build (set here when absent).
 */
class DeviceServiceTest {
    private val path = "standin://garvimex/1"

    /** The stand-in reads its unplug folder from the environment only (hidapi_standin.c). */
    private val unplugFile = File(System.getenv("HIDAPI_STANDIN_DIR")?.takeIf { it.isNotBlank() } ?: "/tmp/hidapi-standin", "unplug-1")

    @BeforeTest
    fun setUp() {
        if (System.getProperty("jna.library.path").isNullOrBlank()) {
            val lib = File("stubs/hidapi-standin/build/libhidapi.so").absoluteFile
            check(lib.isFile) { "build the stand-in first: make -C stubs/hidapi-standin" }
            System.setProperty("jna.library.path", lib.parent)
        }
        StoragePaths.setTestRootOverride(Files.createTempDirectory("hid").toString())
        unplugFile.delete()
    }

    @AfterTest
    fun tearDown() {
        unplugFile.delete()
        DeviceService.stop()
        StoragePaths.setTestRootOverride(null)
    }

    @Test
    fun loggerConnectsIsReadAndDisconnectsOnUnplug() {
        val manager = DeviceService.manager
        DeviceService.ensureStartedAsync()

        waitFor("logger connected and read") {
            manager.usbHostState.activeUsbHidPath.value == path && manager.device != null
        }
        assertEquals(listOf(path), manager.usbHostState.usbHidPaths.value)
        assertEquals(path, DeviceService.activeHidPath)
        val device = manager.device!!
        assertEquals(DeviceType.ECLERK_M_RHT, device.type)
        assertEquals(123456, device.serialNumber)
        assertEquals("2.1.0.7", device.firmwareVersion)

        unplugFile.parentFile.mkdirs()
        unplugFile.createNewFile()
        waitFor("disconnect seen") {
            DeviceService.openHidPaths.isEmpty() && manager.usbHostState.usbHidPaths.value.isEmpty() &&
                manager.device == null
        }
    }

    private fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            Thread.sleep(50)
        }
    }
}
