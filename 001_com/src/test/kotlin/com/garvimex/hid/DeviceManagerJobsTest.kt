package com.garvimex.hid

import com.garvimex.StoragePaths
import com.garvimex.audit.AuditStore
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjustPT
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** The device jobs, each through DeviceManager as the program builds it, on an in-memory logger. */
class DeviceManagerJobsTest {
    private val managers = mutableListOf<DeviceManager>()

    @BeforeTest
    fun freshRoot() {
        StoragePaths.setTestRootOverride(Files.createTempDirectory("dm-jobs").toString())
        AuditStore.resetForTests()
    }

    @AfterTest
    fun stopManagers() {
        managers.forEach { it.scope.cancel() }
        StoragePaths.setTestRootOverride(null)
    }

    private fun connect(logger: InMemoryLogger) = connectManager(logger).also { managers += it }

    @Test
    fun connectReadsTypeSerialFirmwareStatusAdjustConfigCatalogAndClock() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        val d = m.device!!
        assertEquals(DeviceType.ECLERK_M_2PT, d.type)
        assertEquals(4242, d.serialNumber)
        assertEquals("2.1.0.7", d.firmwareVersion)
        assertEquals(DeviceStatus.OFF, d.status)
        assertEquals(listOf(0f, 1f, 0f, 1f), (d.adjust as DeviceAdjustPT).data)
        assertEquals("Склад 1", d.name)
        assertEquals(10, d.config.periodSeconds)
        assertEquals(Instant.parse("2023-03-01T00:00:00Z"), d.config.dateManufactured)
        waitUntil("session catalog") { m.sessions.sessionInfos.value.size == 2 }
        waitUntil("device clock") { m.deviceTime.value == logger.clock }
    }

    @Test
    fun configIsWrittenAfterReCheckingTypeAndSerial() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        logger.requests.clear()
        val written = runBlocking {
            m.instrument.writeEditedConfig(m.device!!, 10, clearSessionsConfirmed = false) { it.name = "Холодильник 2" }
        }
        assertNotNull(written, m.instrument.lastConfigWriteError)
        assertEquals("Холодильник 2", logger.configName())
        val crc = Checksum.fletcher16UsbLegacy(logger.config, 67)
        assertEquals(crc, (logger.config[67].toInt() and 0xFF) or ((logger.config[68].toInt() and 0xFF) shl 8))
        assertEquals("Холодильник 2", m.device!!.name)
        val order = logger.requests.map { UsbCommands.fromByte(it[0]) }
            .filter { it in setOf(UsbCommands.GET_DEVICE_TYPE, UsbCommands.GET_SERIAL_NUMBER, UsbCommands.WRT_CONFIG) }
        assertEquals(listOf(UsbCommands.GET_DEVICE_TYPE, UsbCommands.GET_SERIAL_NUMBER, UsbCommands.WRT_CONFIG), order.take(3))
    }

    @Test
    fun deviceClockIsReadAndSetToPcTime() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        waitUntil("device clock read") { m.deviceTime.value == Instant.parse("2021-01-01T00:00:00Z") }
        val done = CompletableFuture<Boolean>()
        m.instrument.setDeviceTime { done.complete(it) }
        assertTrue(done.get(10, TimeUnit.SECONDS))
        assertTrue(Duration.between(logger.clock, Instant.now()).abs() < Duration.ofSeconds(5), "${logger.clock}")
        waitUntil("device clock re-read") { m.deviceTime.value == logger.clock }
    }

    @Test
    fun sessionCatalogAndDataAreDownloaded() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        m.instrument.getSessions(withData = true)
        waitUntil("session data") { m.dataFlow.value?.hasData == true && !m.instrument.sessionsLoadRunning.value }
        val data = m.dataFlow.value!!
        assertEquals(listOf(6L, 8L), data.sessions.map { it.measuresCount })
        assertEquals(Instant.parse("2024-05-02T10:00:00Z"), data.sessions[1].startDateTime)
        val first = data.data[data.sessions[0]]!!
        assertEquals(24.97, first[0][0], 0.1)
        // The second session wraps the ring end: its values must keep rising across it.
        val wrapped = data.data[data.sessions[1]]!![0]
        assertEquals(8, wrapped.size)
        assertTrue(wrapped.toList().zipWithNext().all { (a, b) -> b > a }, wrapped.toList().toString())
        assertTrue(wrapped[0] > first[0].last())
    }

    @Test
    fun lastMeasureIsRead() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        logger.lastNum = 78
        m.online.refreshLastMeasure()
        waitUntil("last measure") { m.lastMeasure.value?.lastNum == 78L }
        val v = m.lastMeasure.value!!.values
        assertEquals(24.97, v[0], 0.1)
        assertEquals(14.6, v[1], 0.2)
    }

    @Test
    fun recordingStatusIsSwitchedOnWaitAndOff() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        for ((target, code) in listOf(DeviceStatus.ON to 2, DeviceStatus.WAIT to 3, DeviceStatus.OFF to 1)) {
            assertTrue(runBlocking { m.online.applyDeviceStatusChange(target) }, "$target")
            assertEquals(code, logger.status)
            assertEquals(target, m.device!!.status)
        }
    }

    @Test
    fun sessionsAreErasedAfterSwitchingARecordingLoggerOff() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        logger.status = 2
        val done = CompletableFuture<Boolean>()
        m.instrument.clearDeviceSessions { done.complete(it) }
        assertTrue(done.get(15, TimeUnit.SECONDS))
        assertEquals(1, logger.status)
        assertEquals(0, logger.mft[1].toInt())
        assertEquals(Checksum.fletcher16UsbLegacy(logger.mft, 254), (logger.mft[254].toInt() and 0xFF) or ((logger.mft[255].toInt() and 0xFF) shl 8))
        assertEquals(1, logger.sent(UsbCommands.RESET_DATA).size)
        assertTrue(logger.memory.all { it == 0xFF.toByte() })
        waitUntil("empty catalog") { m.sessions.sessionInfos.value.isEmpty() && m.device != null }
    }

    @Test
    fun deviceErrorIsResetLikeMrYes() {
        val logger = InMemoryLogger().apply { status = 4 }
        val m = connect(logger)
        val done = CompletableFuture<Pair<Boolean, String>>()
        m.legacy.legacyMainFormSaveMrYes { ok, msg -> done.complete(ok to msg) }
        val (ok, msg) = done.get(40, TimeUnit.SECONDS)
        assertTrue(ok, msg)
        assertEquals(1, logger.status)
        assertEquals(0, logger.mft[1].toInt())
        assertEquals(Instant.EPOCH, DeviceConfig(logger.config).timeBatteryDeath)
        assertTrue(Duration.between(logger.clock, Instant.now()).abs() < Duration.ofSeconds(10))
        assertEquals(1, logger.sent(UsbCommands.RESET_DEVICE).size)
        waitUntil("device re-read") { m.device?.status == DeviceStatus.OFF && !m.isLoadingState.value }
    }

    @Test
    fun calibrationIsReadAndWritten() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        logger.adjust = InMemoryLogger.adjustBlock(floatArrayOf(0.25f, 1f, 0f, 1f))
        assertTrue(m.instrument.refreshAdjustFromDevice())
        assertEquals(listOf(0.25f, 1f, 0f, 1f), (m.device!!.adjust as DeviceAdjustPT).udata)
        val block = InMemoryLogger.adjustBlock(floatArrayOf(0.5f, 1f, -0.5f, 1f))
        assertTrue(m.instrument.writeAdjust(block))
        assertContentEquals(block, logger.adjust)
        assertEquals(listOf(0.5f, 1f, -0.5f, 1f), (m.device!!.adjust as DeviceAdjustPT).udata)
    }
}
