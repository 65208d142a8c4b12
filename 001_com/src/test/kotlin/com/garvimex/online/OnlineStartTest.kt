package com.garvimex.online

import androidx.compose.runtime.mutableStateOf
import com.garvimex.StoragePaths
import com.garvimex.audit.AuditStore
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceService
import com.garvimex.hid.InMemoryLogger
import com.garvimex.common.AppLanguage
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.hid.UsbCommands
import com.garvimex.hid.connectManager
import com.garvimex.hid.standInManager
import com.garvimex.hid.waitUntil
import com.garvimex.online.ui.OnlineLivePoint
import com.garvimex.online.ui.buildOnlineDeviceData
import com.garvimex.online.ui.export.buildSettings
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportExportController
import com.garvimex.ui.report.ReportExportKind
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * Online monitoring starts only for a logger that is recording (ON); then
 * pausing and finalizing from the Online screen, and the report of the buffered points.
 */
class OnlineStartTest {
    @BeforeTest
    fun freshRoot() {
        StoragePaths.setTestRootOverride(Files.createTempDirectory("online").toString())
        AuditStore.resetForTests()
    }

    @AfterTest
    fun tearDown() {
        DeviceService.stop()
        StoragePaths.setTestRootOverride(null)
    }

    @Test
    fun loggerThatWillNotTurnOnFailsTheStatusChangeAndIsNotMonitored() {
        val logger = InMemoryLogger().apply { acceptsOn = false }
        val m = connectManager(logger)
        try {
            assertFalse(runBlocking { m.online.applyDeviceStatusChange(DeviceStatus.ON) })
            assertEquals(DeviceStatus.OFF, m.device!!.status)
            // All three SET_STATUS variants were tried: [05,c,c], [05,c,3], [05,3,c].
            val tried = logger.sent(UsbCommands.SET_STATUS).map { it.drop(1).map(Byte::toInt) }
            assertEquals(listOf(listOf(2, 2), listOf(2, 3), listOf(3, 2), listOf(2, 2)), tried)
            assertEquals(OnlineMonitoringStartResult.CouldNotEnableOn, runBlocking { m.online.startOnlineMonitoring() })
            assertFalse(m.online.onlineMonitoringEnabled.value)
        } finally {
            m.scope.cancel()
        }
    }

    @Test
    fun startIsRefusedWhileTheLoggerIsOffAndFollowsItOnceItRecords() {
        val m = standInManager()
        if (m.device!!.status != DeviceStatus.OFF) runBlocking { m.online.applyDeviceStatusChange(DeviceStatus.OFF) }
        assertNotNull(DeviceService.activeHidPath)
        assertEquals(OnlineMonitoringStartResult.CouldNotEnableOn, runBlocking { m.online.startOnlineMonitoring() })
        assertFalse(m.onlineMonitoringActiveForActiveDevice.value)

        assertTrue(runBlocking { m.online.applyDeviceStatusChange(DeviceStatus.ON) })
        waitUntil("online monitoring started for the recording logger") {
            m.onlineMonitoringActiveForActiveDevice.value && m.lastMeasure.value != null
        }
        assertEquals(DeviceService.activeHidPath, m.online.onlineMonitoringOwnerHidPath.value)

        assertTrue(runBlocking { m.online.applyDeviceStatusChange(DeviceStatus.OFF) })
        waitUntil("online monitoring stopped") { !m.onlineMonitoringActiveForActiveDevice.value }
    }

    @Test
    fun pauseKeepsTheSessionOpenFinalizeSwitchesOffAndTheBufferExports() {
        val m = standInManager()
        assertTrue(runBlocking { m.online.applyDeviceStatusChange(DeviceStatus.ON) })
        waitUntil("monitoring with buffered points") {
            m.onlineMonitoringActiveForActiveDevice.value && m.online.onlineHistory.value.isNotEmpty()
        }

        // The stop dialog's "pause": monitoring stops, the logger keeps recording.
        m.online.stopOnlineMonitoring(switchToOff = false)
        waitUntil("paused with the session open") {
            m.online.onlineMonitoringPhase.value == OnlineMonitoringPhase.PausedOpenSession
        }
        assertEquals(DeviceStatus.ON, m.device!!.status)

        // The export wizard's report of the buffer, as its exportReport writes it.
        val points = m.online.onlineHistory.value.map { OnlineLivePoint(it.index, it.values, it.time) }
        val data = assertNotNull(buildOnlineDeviceData(m.device!!, points, m.online.onlinePollIntervalSec.value, emptyList(), null))
        val channels = data.deviceType.uiChannelEntries().size
        val settings = buildSettings(
            List(channels) { true }, data, List(channels) { ChannelFilter() }, false, m.device, AppLanguage.EN,
            mutableStateOf("Cold room 7"), mutableStateOf("Object"), mutableStateOf("Org"), mutableStateOf("Tester"),
            mutableStateOf(false), mutableStateOf(""), mutableStateOf(""),
            mutableStateOf(true), mutableStateOf(false), mutableStateOf(true), mutableStateOf(true),
            mutableStateOf(false), mutableStateOf(false),
        )
        val out = File(StoragePaths.reportsDir(), "online.html")
        runBlocking { ReportExportController.export(ReportExportKind.Html, data, settings, out) }
        assertTrue(out.readText().contains("Cold room 7"))
        assertEquals(points.size, data.sessions.single().measuresCount.toInt())

        // The banner's "finalize": the logger is switched off.
        m.online.stopOnlineMonitoring(switchToOff = true)
        waitUntil("logger switched off") { m.device?.status == DeviceStatus.OFF }
    }
}
