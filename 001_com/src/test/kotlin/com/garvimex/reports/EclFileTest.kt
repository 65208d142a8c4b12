package com.garvimex.reports

import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceTransport
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.FeedbackMessageTone
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * "Save to file" writes the device and its sessions to .ecl
 * (ecl.saveEclConfigWhenReady → EclSaveOps), and "Open ECL file" reads it back (ecl.loadEclConfig →
 * EclImporter) as an offline device.
 */
class EclFileTest {
    private val dir: File = Files.createTempDirectory("ecl").toFile()

    /** No logger attached: nothing may go over HID while saving a fully loaded device. */
    private object NoHid : DeviceTransport {
        override fun isConnected() = false
        override fun connect() {}
        override fun disconnect() {}
        override fun performReport(bytes: List<Byte>): ByteArray = error("no HID expected")
        override fun performReportFast(bytes: ByteArray): ByteArray = error("no HID expected")
    }

    @Test
    fun savedEclOpensAsTheSameDeviceAndSessions() {
        val device = ReportSamples.device()
        val data = dataFromRawCodes(device)
        val file = saveAsTheDeviceCardDoes(device, data, "config-12345.ecl")

        val viewer = DeviceManager(NoHid)
        viewer.ecl.loadEclConfig(file)

        val opened = assertNotNull(viewer.ecl.offlineDevice.value)
        assertEquals("config-12345.ecl", viewer.ecl.offlineEclFileName.value)
        assertEquals(
            listOf(device.type, device.serialNumber, device.flags, device.firmwareVersion, device.name),
            listOf(opened.type, opened.serialNumber, opened.flags, opened.firmwareVersion, opened.name),
        )
        assertEquals(ReportSamples.PERIOD, opened.config.periodSeconds)
        assertTrue(opened.supportsLegacyHazardExid() && opened.config.hasHazard)
        assertEquals(
            with(device.config) { listOf(hazardLvlLo, hazardLvlHi, hazardLvlLo2, hazardLvlHi2) },
            with(opened.config) { listOf(hazardLvlLo, hazardLvlHi, hazardLvlLo2, hazardLvlHi2) },
        )

        val loaded = assertNotNull(viewer.dataFlow.value)
        assertEquals(viewer.sessions.sessionInfos.value, loaded.sessions)
        assertEquals(data.sessions.map { it.startDateTime }, loaded.sessions.map { it.startDateTime })
        assertEquals(data.sessions.map { it.measuresCount }, loaded.sessions.map { it.measuresCount })
        data.sessions.zip(loaded.sessions).forEach { (was, now) ->
            val before = data.data.getValue(was)
            val after = loaded.data.getValue(now)
            assertEquals(2, after.size)
            before.indices.forEach { ch -> assertContentEquals(before[ch].toList(), after[ch].toList(), "channel $ch") }
        }
    }

    @Test
    fun aDamagedEclIsRefusedAndTheOpenFileStays() {
        val device = ReportSamples.device()
        val good = saveAsTheDeviceCardDoes(device, dataFromRawCodes(device), "good.ecl")
        val viewer = DeviceManager(NoHid)
        viewer.ecl.loadEclConfig(good)
        val opened = viewer.ecl.offlineDevice.value

        val flipped = File(dir, "flipped.ecl").apply {
            writeBytes(good.readBytes().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 0x01).toByte() })
        }
        val truncated = File(dir, "truncated.ecl").apply { writeBytes(good.readBytes().copyOf(good.length().toInt() - 40)) }
        for (bad in listOf(flipped, truncated)) {
            ActionToastController.dismiss()
            viewer.ecl.loadEclConfig(bad)
            assertSame(opened, viewer.ecl.offlineDevice.value, "${bad.name} must not replace the open device")
            assertEquals("good.ecl", viewer.ecl.offlineEclFileName.value)
            assertEquals(FeedbackMessageTone.Error, ActionToastController.current.value?.tone, bad.name)
        }
    }

    /** A connected device whose sessions are all loaded, saved with the device card's "Save to file". */
    private fun saveAsTheDeviceCardDoes(device: Device, data: DeviceData, name: String): File {
        val manager = DeviceManager(NoHid)
        manager.device = device
        manager.data = data
        manager.sessionOps.sessionInfosValue = data.sessions
        val file = File(dir, name)
        val done = CompletableDeferred<Pair<Boolean, String>>()
        manager.ecl.saveEclConfigWhenReady(file) { ok, message -> done.complete(ok to message) }
        val (ok, message) = runBlocking { withTimeout(10_000) { done.await() } }
        assertTrue(ok, message)
        return file
    }

    /**
     * Two sessions as read over HID: u16 LE codes (T, RH) per point, decoded by the device's own
     * SHT21 formulas; session 2 has temperatures below zero.
     */
    private fun dataFromRawCodes(device: Device): DeviceData {
        val codes = listOf(
            listOf(20000 to 29360, 26797 to 30000, 30000 to 35000, 25000 to 20000, 21000 to 40000),
            listOf(15000 to 45000, 14000 to 46000, 26000 to 31000),
        )
        val starts = listOf(ReportSamples.start1, ReportSamples.start2)
        var address = 0L
        val sessions = codes.mapIndexed { i, points ->
            val bytes = points.size * 4L
            SessionInfo(address, address + bytes - 1, instantToDeviceEpochSeconds(starts[i]), device.type, ReportSamples.PERIOD)
                .also { address += bytes }
        }
        val builder = DeviceData.Builder(device.adjust, sessions)
        sessions.forEachIndexed { i, s ->
            val buf = ByteBuffer.allocate(codes[i].size * 4).order(ByteOrder.LITTLE_ENDIAN)
            codes[i].forEach { (t, rh) -> buf.putShort(t.toShort()).putShort(rh.toShort()) }
            builder.parseData(s, buf.array())
        }
        return builder.build()
    }
}
