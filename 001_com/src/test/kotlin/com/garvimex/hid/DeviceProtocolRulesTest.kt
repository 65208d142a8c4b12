package com.garvimex.hid

import com.garvimex.StoragePaths
import com.garvimex.audit.AuditStore
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** The rules the device jobs rest on: checksum, identity, interval change, short replies, threshold codes. */
class DeviceProtocolRulesTest {
    private val managers = mutableListOf<DeviceManager>()

    @BeforeTest
    fun freshRoot() {
        StoragePaths.setTestRootOverride(Files.createTempDirectory("dm-rules").toString())
        AuditStore.resetForTests()
    }

    @AfterTest
    fun stopManagers() {
        managers.forEach { it.scope.cancel() }
        StoragePaths.setTestRootOverride(null)
    }

    private fun connect(logger: InMemoryLogger) = connectManager(logger).also { managers += it }

    private fun rename(m: DeviceManager, period: Int = 10, confirmed: Boolean = false): DeviceConfig? = runBlocking {
        m.instrument.writeEditedConfig(m.device!!, period, confirmed) { it.name = "Новое" }
    }

    @Test
    fun configWriteIsNotAdoptedWhenTheAdjustChecksumReadBackIsWrong() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        logger.adjust = logger.adjust.copyOf().also { it[37] = (it[37] + 1).toByte() }
        assertNull(rename(m))
        assertTrue(m.instrument.lastConfigWriteError.orEmpty().contains("CRC"), m.instrument.lastConfigWriteError)
        assertEquals("Склад 1", m.device!!.name)
    }

    @Test
    fun configWriteIsRefusedWhenTheLoggerSerialChanged() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        logger.serial = 4243
        assertNull(rename(m))
        assertNotNull(m.instrument.lastConfigWriteError)
        assertTrue(logger.sent(UsbCommands.WRT_CONFIG).isEmpty())
        assertEquals("Склад 1", logger.configName())
    }

    @Test
    fun intervalChangeNeedsConfirmationAndErasesTheSessionsBeforeTheWrite() {
        val logger = InMemoryLogger()
        val m = connect(logger)
        assertNull(rename(m, period = 60, confirmed = false))
        assertTrue(logger.sent(UsbCommands.WRT_CONFIG).isEmpty() && logger.sent(UsbCommands.SET_MFT).isEmpty())

        assertNotNull(rename(m, period = 60, confirmed = true), m.instrument.lastConfigWriteError)
        assertEquals(60, DeviceConfig(logger.config).periodSeconds)
        assertEquals(0, logger.mft[1].toInt())
        val order = logger.requests.map { UsbCommands.fromByte(it[0]) }
        assertTrue(order.indexOf(UsbCommands.RESET_DATA) in 0 until order.indexOf(UsbCommands.WRT_CONFIG), "$order")
    }

    @Test
    fun shortRepliesAreRejected() {
        val shortSerial = InMemoryLogger().apply {
            tamper = { req, out -> if (req[0] == UsbCommands.GET_SERIAL_NUMBER.value) out.copyOf(2) else out }
        }
        val m1 = DeviceManager(transport = shortSerial).also { managers += it }
        m1.instrument.getFullInfo()
        waitUntil("full info attempt") { shortSerial.sent(UsbCommands.GET_SERIAL_NUMBER).isNotEmpty() && !m1.instrument.isFullInfoReadRunning() }
        assertNull(m1.device)

        val shortData = InMemoryLogger()
        val m2 = connect(shortData)
        shortData.tamper = { req, out -> if (req[0] == UsbCommands.GET_DATA.value) out.also { it[2] = (it[2] - 1).toByte() } else out }
        m2.instrument.getSessions(withData = true)
        waitUntil("download attempt") { !m2.instrument.sessionsLoadRunning.value }
        assertTrue(m2.sessions.lastSessionError.value.orEmpty().contains("GET_DATA"), m2.sessions.lastSessionError.value)
        assertTrue(m2.dataFlow.value?.hasData != true)
    }

    @Test
    fun temperatureThresholdsBeyond128DegreesKeepTheirSign() {
        val type = DeviceType.ECLERK_M_K
        val hot = DeviceHazardCodec.decodeHazardMainValue(type, DeviceHazardCodec.encodeHazardMainValue(type, 130.0))
        val cold = DeviceHazardCodec.decodeHazardMainValue(type, DeviceHazardCodec.encodeHazardMainValue(type, -130.0))
        assertTrue(hot > 127.0 && cold < -127.0, "$hot / $cold")
    }
}
