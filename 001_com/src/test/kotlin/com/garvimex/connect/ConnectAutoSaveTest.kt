package com.garvimex.connect

import com.garvimex.StoragePaths
import com.garvimex.audit.AuditStore
import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceService
import com.garvimex.hid.standInManager
import com.garvimex.hid.waitUntil
import com.garvimex.reports.EclImporter
import com.garvimex.ui.report.ReportExportKind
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
 * Auto-save on connect, driven as UsbConnectAutoSaveEffect drives it, for the stand-in
 * logger connected through DeviceService (needs the stand-in library, see standInManager).
 */
class ConnectAutoSaveTest {
    private lateinit var saveDir: File

    @BeforeTest
    fun setUp() {
        val root = Files.createTempDirectory("autosave").toFile()
        StoragePaths.setTestRootOverride(root.path)
        AuditStore.resetForTests()
        saveDir = File(root, "chosen")
        ConnectAutoSavePrefs.setAutoSaveAllUsbDevices(false)
        ConnectAutoSavePrefs.setFormats(setOf(ReportExportKind.Csv))
        ConnectAutoSavePrefs.setAutoSaveReports(true)
        ConnectAutoSavePrefs.setSaveDir(saveDir.path)
    }

    @AfterTest
    fun tearDown() {
        // As the effect does on unplug, so the handled serial does not outlive this test.
        runBlocking(Dispatchers.Main) { ConnectAutoSaveController.onDeviceSerialChanged(DeviceService.manager, null) }
        ConnectAutoSaveController.dismissBanner()
        ConnectAutoSavePrefs.setFormats(emptySet())
        ConnectAutoSavePrefs.setAutoSaveEcl(false)
        ConnectAutoSavePrefs.setAutoSaveReports(false)
        ConnectAutoSavePrefs.clearSaveDir()
        DeviceService.stop()
        StoragePaths.setTestRootOverride(null)
    }

    @Test
    fun connectedLoggerIsSavedAsEclAndCsvIntoTheAutoSaveFolder() {
        ConnectAutoSavePrefs.setAutoSaveEcl(true)
        val m = standInManager()
        waitUntil("session catalog") { !m.instrument.sessionsLoadRunning.value && !m.isLoadingState.value }
        if (m.sessions.sessionInfos.value.isEmpty()) {
            // Another test erased the shared stand-in: record one short session with the program.
            runBlocking { m.online.applyDeviceStatusChange(DeviceStatus.ON) }
            runBlocking { m.online.applyDeviceStatusChange(DeviceStatus.OFF) }
        }
        val serial = m.device!!.serialNumber

        runBlocking(Dispatchers.Main) { ConnectAutoSaveController.onDeviceSerialChanged(m, serial) }
        waitUntil("auto-save finished", 60_000) {
            ConnectAutoSaveController.uiState.value.let { !it.busy && it.phase != ConnectAutoSavePhase.Idle }
        }
        val state = ConnectAutoSaveController.uiState.value
        assertEquals(ConnectAutoSavePhase.Succeeded, state.phase, state.message)
        assertEquals(saveDir.absolutePath, state.runDirPath)

        val ecl = File(saveDir, "ECL").listFiles()!!.single()
        val imported = EclImporter.importAll(ecl)
        assertEquals(serial, imported.device.serialNumber)
        assertEquals(m.sessions.sessionInfos.value.size, imported.data!!.sessions.size)
        val csv = File(saveDir, "CSV").listFiles()!!.single()
        assertTrue(csv.name.endsWith(".csv") && csv.readText().lines().size > 2, csv.name)
    }
}
