package com.garvimex.device.masswrite

import com.garvimex.StoragePaths
import com.garvimex.audit.AuditStore
import com.garvimex.device.DeviceConfig
import com.garvimex.hid.DeviceService
import com.garvimex.hid.standInManager
import com.garvimex.hid.waitUntil
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Mass config write as the sheet starts it, on the stand-in logger through DeviceService.
 * Unplugging is done with the stand-in's unplug file (hidapi_standin.c, HIDAPI_STANDIN_DIR).
 */
class MassConfigWriteTest {
    private val unplug = File(System.getenv("HIDAPI_STANDIN_DIR")?.takeIf { it.isNotBlank() } ?: "/tmp/hidapi-standin", "unplug")
    private val state get() = MassConfigWriteController.uiState.value

    @BeforeTest
    fun setUp() {
        StoragePaths.setTestRootOverride(Files.createTempDirectory("masswrite").toString())
        AuditStore.resetForTests()
        unplug.delete()
    }

    @AfterTest
    fun tearDown() {
        MassConfigWriteController.dismiss()
        unplug.delete()
        DeviceService.stop()
        StoragePaths.setTestRootOverride(null)
    }

    private fun replug(unplugged: Boolean) {
        if (unplugged) unplug.apply { parentFile.mkdirs() }.createNewFile() else unplug.delete()
        waitUntil(if (unplugged) "logger gone" else "logger back") { DeviceService.openHidPaths.isEmpty() == unplugged }
    }

    @Test
    fun eachLoggerGetsAResultAndAFailedOneWaitsForTheUsersDecision() {
        val m = standInManager()
        val serial = m.device!!.serialNumber
        val template = MassConfigTemplateSnapshot(10, DeviceConfig.RecordType.REWRITE_CYCLIC, DeviceConfig.StartType.BUTTON, isBlinking = true)
        runBlocking(Dispatchers.Main) { MassConfigWriteController.start(m, "Партия", 7, 2, template) }

        // The first logger is pulled out while it is being written.
        waitUntil("first write started") { state.session?.results?.any { it.status == MassConfigDeviceStatus.Writing } == true }
        replug(unplugged = true)
        waitUntil("failure reported", 30_000) { state.phase == MassConfigWritePhase.AwaitingDecision }
        val failed = state.pendingError!!
        assertEquals(MassConfigDeviceStatus.Error to "Партия-7", failed.status to failed.assignedName)
        assertTrue(failed.message.isNotBlank())
        // Clicked until taken: the phase is published a moment before the decision gate exists.
        waitUntil("skip taken") {
            MassConfigWriteController.resolveError(MassConfigErrorDecision.Skip)
            state.phase != MassConfigWritePhase.AwaitingDecision
        }

        // Attached again, it is written under the next name.
        replug(unplugged = false)
        waitUntil("second logger written: $state", 30_000) { state.session?.successCount == 1 }
        waitUntil("written name read back") { m.device?.name == "Партия-8" }

        // A logger attached at the same USB path as a handled one is taken up (here: the same one, so skipped).
        waitUntil("waiting for the next logger") { state.phase == MassConfigWritePhase.WaitingAttach }
        replug(unplugged = true)
        replug(unplugged = false)
        waitUntil("re-attached logger handled", 30_000) {
            state.session!!.results.let { it.size == 3 && it[2].status != MassConfigDeviceStatus.Writing }
        }

        val rows = state.session!!.results.map { Triple(it.status, it.assignedName, it.serial) }
        assertEquals(
            listOf(
                Triple(MassConfigDeviceStatus.Skipped, "Партия-7", rows[0].third),
                Triple(MassConfigDeviceStatus.Ok, "Партия-8", serial),
                Triple(MassConfigDeviceStatus.Skipped, "Партия-9", serial),
            ),
            rows,
        )
    }
}
