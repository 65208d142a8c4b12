package com.garvimex.training

import com.garvimex.StoragePaths
import com.garvimex.audit.AuditStore
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceTransport
import com.garvimex.hid.UsbCommands
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.StateFlow
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

class TrainingDemoTest {
    private lateinit var root: File

    @BeforeTest
    fun freshRoot() {
        // The demo seeds the audit log, so it must land in a temp root.
        root = Files.createTempDirectory("demo").toFile()
        StoragePaths.setTestRootOverride(root.path)
        AuditStore.resetForTests()
    }

    @AfterTest
    fun clearRoot() = StoragePaths.setTestRootOverride(null)

    @Test
    fun demoShowsItsLoggerAndExitBringsBackTheOpenEclFile() {
        val manager = DeviceManager(NoLoggerTransport)
        manager.ecl.loadEclConfig(writeTestEcl(File(root, "stock.ecl"), 4321))
        awaitValue(manager.ecl.uiDevice) { it?.serialNumber == 4321 }

        manager.trainingDemo.enter()
        assertTrue(manager.trainingDemoIsActive.value)
        assertEquals(900001, manager.device?.serialNumber)
        assertNull(manager.ecl.offlineDevice.value)
        assertTrue(manager.sessions.sessionsCount.value > 0)
        assertEquals("training-demo://eclerk", manager.ecl.activeUsbHidPath.value)
        awaitValue(manager.ecl.uiDevice) { it?.serialNumber == 900001 }
        awaitValue(manager.onlineMonitoringActiveForActiveDevice) { it }

        manager.exitTrainingDemo()
        assertFalse(manager.trainingDemoIsActive.value)
        assertNull(manager.device)
        assertEquals(4321, manager.ecl.offlineDevice.value?.serialNumber)
        assertEquals("stock.ecl", manager.ecl.offlineEclFileName.value)
        assertEquals(0, manager.sessions.sessionsCount.value)
        assertNull(manager.ecl.activeUsbHidPath.value)
        assertFalse(manager.online.onlineMonitoringEnabled.value)
        awaitValue(manager.ecl.uiDevice) { it?.serialNumber == 4321 }
        awaitValue(manager.ecl.isOfflineFromEclFile) { it }
    }

    @Test
    fun noReportReachesTheLoggerWhileTheDemoRuns() {
        var reports = 0
        val transport = object : DeviceTransport by NoLoggerTransport {
            override fun performReport(bytes: List<Byte>): ByteArray {
                reports++
                return ByteArray(0)
            }
        }
        val manager = DeviceManager(transport)
        val status = manager.instrument.makeReport(UsbCommands.GET_STATUS)

        manager.trainingDemo.enter()
        assertEquals(0, manager.instrument.perform(status).size)
        assertEquals(0, reports)

        manager.exitTrainingDemo()
        manager.instrument.perform(status)
        assertEquals(1, reports)
    }

    @Test
    fun aTourKeepsTheDemoWhenALoggerIsPluggedInAndEnsurePresentationRepairsIt() {
        val manager = DeviceManager(NoLoggerTransport)
        assertTrue(manager.trainingDemo.ensureForTour())

        // A plug-in during a tour is deferred: the demo stays on.
        assertTrue(manager.trainingDemo.deferUsbConnect())
        assertTrue(manager.trainingDemoIsActive.value)

        // Something replaced the demo logger: the tour puts it back.
        manager.device = null
        manager.ensureTrainingDemoPresentation()
        assertEquals(900001, manager.device?.serialNumber)

        manager.exitTrainingDemo()
        assertFalse(manager.trainingDemoIsActive.value)
        assertNull(manager.device)
    }

    @Test
    fun outsideATourAPlugInEndsTheDemo() {
        val manager = DeviceManager(NoLoggerTransport)
        manager.trainingDemo.enter()
        assertFalse(manager.trainingDemo.deferUsbConnect())
        assertFalse(manager.trainingDemoIsActive.value)
        assertNull(manager.device)
    }
}

/** Polls [flow] (the manager's derived flows update on the UI thread) until [ok] holds. */
internal fun <T> awaitValue(flow: StateFlow<T>, timeoutMs: Long = 5_000, ok: (T) -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!ok(flow.value)) {
        if (System.currentTimeMillis() > end) fail("still ${flow.value}")
        Thread.sleep(10)
    }
}
