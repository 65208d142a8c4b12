package com.garvimex.online

import com.garvimex.StoragePaths
import com.garvimex.audit.AuditStore
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceService
import com.garvimex.hid.InMemoryLogger
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.hid.UsbCommands
import com.garvimex.hid.connectManager
import com.garvimex.hid.standInManager
import com.garvimex.hid.waitUntil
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

/** Jobs 8 and 24: online monitoring starts only for a logger that is recording (ON). */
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
}
