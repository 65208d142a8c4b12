package com.garvimex.hid

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.deviceops.MftWriteOps
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant

/**
 * A small in-memory EClerk-M-2PT logger (type 3, stype 0: 69-byte config, 38-byte adjust block)
 * that answers the program's requests in the wire format its own classes define (UsbCommands,
 * ProtocolContract, HidReportOps, GetDataReportCodec), with frames built by its own codecs
 * (DeviceConfig writer, MftWriteOps.buildMft, Checksum). Two sessions: A (6 measures at
 * address 64) and B (8 measures wrapping the ring end). Raw values rise by 40 per measure.
 */
class InMemoryLogger(@Volatile var serial: Int = 4242) : DeviceTransport {
    val type = DeviceType.ECLERK_M_2PT
    @Volatile var status = 1
    /** false: SET_STATUS ON is acknowledged but ignored (a logger that will not turn ON). */
    @Volatile var acceptsOn = true
    @Volatile var clock: Instant = Instant.parse("2021-01-01T00:00:00Z")
    var config: ByteArray = DeviceConfig(ByteArray(69).also { it[0] = 69 }).apply {
        periodSeconds = 10
        name = "Склад 1"
        dateManufactured = Instant.parse("2023-03-01T00:00:00Z")
        timeBatteryDeath = Instant.parse("2024-06-01T00:00:00Z")
        channelMask = 3
    }.toWritablePayload(69)
    var adjust: ByteArray = adjustBlock(floatArrayOf(0f, 1f, 0f, 1f))
    val memory = ByteArray(type.memorySize)
    val sessions = listOf(
        SessionInfo(64L, 87L, secs("2024-05-01T10:00:00Z"), type, 10),
        SessionInfo(type.memorySize - 16L, 15L, secs("2024-05-02T10:00:00Z"), type, 10),
    )
    val mft: ByteArray = MftWriteOps.buildMft(sessions)
    val lastRaw = intArrayOf(17540, 16900)
    @Volatile var lastNum = 77L
    /** Every request as received (copied), in order. */
    val requests: MutableList<ByteArray> = java.util.Collections.synchronizedList(mutableListOf())
    /** Fault hook: given the request and the normal reply, returns the reply to send. */
    @Volatile var tamper: ((ByteArray, ByteArray) -> ByteArray)? = null

    init {
        var raw = 17540
        for (s in sessions) for ((from, to) in s.addressRanges) {
            var a = from.toInt()
            while (a < to) { putU16(memory, a, raw); putU16(memory, a + 2, raw - 600); raw += 40; a += 4 }
        }
    }

    fun sent(cmd: UsbCommands): List<ByteArray> = synchronized(requests) { requests.filter { it[0] == cmd.value } }

    fun configName(): String = DeviceConfig(config).name

    override fun isConnected() = true
    override fun connect() {}
    override fun disconnect() {}
    override fun performReport(bytes: List<Byte>): ByteArray = answer(bytes.toByteArray())
    override fun performReportFast(bytes: ByteArray): ByteArray = answer(bytes.copyOf())
    /** Groups a transaction's reports like the program's HID transport does. */
    override fun <T> withTransaction(block: () -> T): T = synchronized(this) { block() }

    @Synchronized
    private fun answer(req: ByteArray): ByteArray {
        requests += req
        val out = ByteArray(64)
        out[0] = req[0]
        val b1 = req.getOrElse(1) { 0 }.toInt() and 0xFF
        val b2 = req.getOrElse(2) { 0 }.toInt() and 0xFF
        fun block(src: ByteArray, len: Int = src.size) {
            val n = maxOf(0, minOf(b2, len - b1))
            out[2] = n.toByte()
            src.copyInto(out, 3, b1, b1 + n)
        }
        fun write(dst: ByteArray): ByteArray {
            val grown = if (b1 + b2 > dst.size) dst.copyOf(b1 + b2) else dst
            req.copyInto(grown, b1, 3, 3 + b2)
            return grown
        }
        when (UsbCommands.fromByte(req[0])) {
            UsbCommands.GET_DEVICE_TYPE -> out[2] = type.typeByte
            UsbCommands.GET_SERIAL_NUMBER -> putU32(out, 2, serial.toLong())
            UsbCommands.GET_FIRMWARE_VERSION -> byteArrayOf(2, 1, 0, 7).copyInto(out, 2)
            UsbCommands.GET_STATUS -> out[2] = status.toByte()
            UsbCommands.SET_STATUS -> {
                val code = if (b1 != 3) b1 else b2
                if (code != 2 || acceptsOn) status = code
            }
            UsbCommands.TIME_GET -> putU32(out, 2, instantToDeviceEpochSeconds(clock))
            UsbCommands.TIME_SET -> if (b1 == 0 && b2 == 4) clock = deviceEpochSecondsToInstant(u32(req, 3))
            UsbCommands.GET_CONFIG -> block(config)
            UsbCommands.WRT_CONFIG -> config = write(config)
            UsbCommands.GET_ADJUST -> block(adjust)
            UsbCommands.WRT_ADJUST -> adjust = write(adjust)
            UsbCommands.GET_MFT -> block(mft)
            UsbCommands.SET_MFT -> write(mft)
            UsbCommands.GET_DATA -> {
                val addr = u32(req, 1).toInt()
                val n = req[5].toInt() and 0xFF
                out[2] = n.toByte()
                memory.copyInto(out, 3, addr, addr + n)
            }
            UsbCommands.RESET_DATA -> memory.fill(0xFF.toByte())
            UsbCommands.GET_MEASURE_LAST -> {
                putU16(out, 2, lastRaw[0]); putU16(out, 4, lastRaw[1]); putU32(out, 6, lastNum)
            }
            else -> {}
        }
        return tamper?.invoke(req, out) ?: out
    }

    companion object {
        fun secs(iso: String): Long = instantToDeviceEpochSeconds(Instant.parse(iso))

        /** 2PT adjust block: size, type, password, data f32 ×4, udata f32 ×4, Fletcher-16. */
        fun adjustBlock(udata: FloatArray): ByteArray {
            val bb = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN)
            bb.put(38).put(3).putShort(0)
            floatArrayOf(0f, 1f, 0f, 1f).forEach { bb.putFloat(it) }
            udata.forEach { bb.putFloat(it) }
            val out = bb.array()
            val crc = Checksum.fletcher16UsbLegacy(out, 36)
            out[36] = crc.toByte(); out[37] = (crc shr 8).toByte()
            return out
        }

        fun putU16(b: ByteArray, at: Int, v: Int) { b[at] = v.toByte(); b[at + 1] = (v shr 8).toByte() }
        fun putU32(b: ByteArray, at: Int, v: Long) { for (i in 0..3) b[at + i] = (v shr (8 * i)).toByte() }
        fun u32(b: ByteArray, at: Int): Long = (0..3).fold(0L) { acc, i -> acc or ((b[at + i].toLong() and 0xFF) shl (8 * i)) }
    }
}

/** Polls [cond] every 20 ms until it holds; fails after [timeoutMs]. */
fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!cond()) {
        check(System.nanoTime() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** A DeviceManager on [logger], connected the way DeviceService does it: didConnectDevice, then getFullInfo. */
fun connectManager(logger: InMemoryLogger): DeviceManager {
    val m = DeviceManager(transport = logger)
    m.didConnectDevice()
    m.instrument.getFullInfo()
    waitUntil("device info read") {
        m.device != null && !m.instrument.isFullInfoReadRunning() && !m.isLoadingState.value
    }
    return m
}

/**
 * DeviceService.manager once DeviceService, started as the program starts it, has opened and read
 * the stand-in logger (stubs/hidapi-standin; built with `make -C stubs/hidapi-standin`).
 */
fun standInManager(): DeviceManager {
    if (System.getProperty("jna.library.path").isNullOrBlank()) {
        val lib = java.io.File("stubs/hidapi-standin/build/libhidapi.so").absoluteFile
        check(lib.isFile) { "build the stand-in first: make -C stubs/hidapi-standin" }
        System.setProperty("jna.library.path", lib.parent)
    }
    DeviceService.ensureStartedAsync()
    val m = DeviceService.manager
    waitUntil("stand-in logger connected and read", 20_000) {
        val path = DeviceService.activeHidPath
        path != null && m.ecl.activeUsbHidPath.value == path && m.device != null &&
            !m.instrument.isFullInfoReadRunning() && !m.isLoadingState.value
    }
    return m
}
