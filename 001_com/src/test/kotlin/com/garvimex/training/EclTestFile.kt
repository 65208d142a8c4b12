package com.garvimex.training

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceTransport
import java.io.File

/** A transport that finds no logger: every report comes back empty. */
internal object NoLoggerTransport : DeviceTransport {
    override fun isConnected() = false
    override fun connect() {}
    override fun disconnect() {}
    override fun performReport(bytes: List<Byte>) = ByteArray(0)
    override fun performReportFast(bytes: ByteArray) = ByteArray(0)
}

/** Writes a .ecl file of a logger with [serial] and no sessions, through the program's own ECL save. */
internal fun writeTestEcl(file: File, serial: Int): File {
    val config = DeviceConfig(ByteArray(69).also { it[0] = 69 }).apply {
        name = "Test $serial"
        channelMask = 0x03
    }
    val device = Device.fromEcl(DeviceType.ECLERK_M_RHT, serial, config, null, 0, 0, byteArrayOf(2, 0, 1, 7))
    val scratch = DeviceManager(NoLoggerTransport)
    scratch.eclOps.offlineDeviceValue = device
    check(scratch.ecl.saveEclConfig(file)) { "ECL fixture not written" }
    return file
}
