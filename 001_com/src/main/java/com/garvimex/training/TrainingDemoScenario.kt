package com.garvimex.training

import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.OnlineHistoryPoint
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.sin

/**
 * Training demo set for the ProMode tour: an RHT logger (SN [TrainingDemoConstants.SERIAL]),
 * three one-day "cold room" sessions and a seeded online history.
 *
 * All of it is built with the device model classes ([Device.fromEcl], [DeviceConfig], [SessionInfo],
 * [DeviceData.Builder]), as when reading .ecl, without touching HID.
 */
internal object TrainingDemoScenario {

    private val TYPE = DeviceType.ECLERK_M_RHT

    /** Recording period of the demo sessions, seconds. */
    private const val PERIOD_SECONDS = 300

    /** Number of demo sessions (see TrainingDemoAuditSeed: "3 demo sessions"). */
    private const val SESSIONS = 3

    /** Measures per session: one day at a 5-minute period. */
    private const val MEASURES_PER_SESSION = 24 * 3600 / PERIOD_SECONDS

    /** Base values of the room: T, °C and RH, %. */
    private const val BASE_TEMP = 4.5
    private const val BASE_RH = 58.0

    fun build(): TrainingDemoPack {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val device = buildDevice(now)
        val data = buildData(device, now)
        val history = buildOnlineHistory(now)
        val last = history.last()
        return TrainingDemoPack(
            device = device,
            data = data,
            lastMeasure = LastMeasure.synthetic(last.lastNum, last.values.copyOf()),
            onlineHistory = history,
        )
    }

    /** The device in recording mode (ON) with the "Demo / Cold storage" configuration. */
    private fun buildDevice(now: Instant): Device {
        // Config frame without alarm thresholds (69 bytes, the first byte is the frame size).
        val frame = ByteArray(69).also { it[0] = 69 }
        val config = DeviceConfig(frame).apply {
            name = TrainingDemoConstants.DEVICE_NAME
            periodSeconds = PERIOD_SECONDS
            recordType = DeviceConfig.RecordType.REWRITE_CYCLIC
            startType = DeviceConfig.StartType.BUTTON
            channelMask = 0x03
            dateManufactured = now.minus(365, ChronoUnit.DAYS)
            timeCycleStart = sessionStart(now, 0)
        }
        val device = Device.fromEcl(
            type = TYPE,
            serialNumber = TrainingDemoConstants.SERIAL,
            config = config,
            adjustBytes = null,
            stype = 0,
            exid = 0,
            firmware = byteArrayOf(2, 0, 1, 7),
        )
        device.updateStatus(DeviceStatus.ON)
        return device
    }

    /** Start of session [index]: sessions run back to back, the last one ends now. */
    private fun sessionStart(now: Instant, index: Int): Instant =
        now.minusSeconds((SESSIONS - index).toLong() * MEASURES_PER_SESSION * PERIOD_SECONDS)

    /** Three back-to-back sessions in device memory with synthetic T/RH. */
    private fun buildData(device: Device, now: Instant): DeviceData {
        val bytesPerSession = MEASURES_PER_SESSION.toLong() * TYPE.channelsNumber * 2
        val sessions = List(SESSIONS) { i ->
            val begin = i * bytesPerSession
            SessionInfo(
                adrbeg = begin,
                adrend = begin + bytesPerSession - 1,
                tbeg = instantToDeviceEpochSeconds(sessionStart(now, i)),
                type = TYPE,
                periodSeconds = PERIOD_SECONDS,
            )
        }
        val builder = DeviceData.Builder(device.adjust, sessions)
        sessions.forEachIndexed { i, s ->
            val n = s.measuresCount.toInt()
            val temp = DoubleArray(n)
            val rh = DoubleArray(n)
            for (k in 0 until n) {
                // Daily cycle of the room: ±1.2°C / ±4% RH, each session with its own phase shift.
                val phase = 2 * PI * k / n + i * 0.7
                temp[k] = round1(BASE_TEMP + 1.2 * sin(phase) + 0.2 * sin(phase * 7))
                rh[k] = round1(BASE_RH + 4.0 * sin(phase + 0.5) + 0.8 * sin(phase * 5))
            }
            builder.storeParsedSession(s, listOf(temp, rh), n, (bytesPerSession).toInt())
        }
        return builder.build()
    }

    /** Seeded online history: [TrainingDemoConstants.ONLINE_HISTORY_POINTS] samples one second apart. */
    private fun buildOnlineHistory(now: Instant): List<OnlineHistoryPoint> {
        val count = TrainingDemoConstants.ONLINE_HISTORY_POINTS
        val firstNum = SESSIONS.toLong() * MEASURES_PER_SESSION + 1
        val nowMs = now.toEpochMilli()
        return List(count) { i ->
            val t = i * 0.15
            OnlineHistoryPoint(
                index = i,
                values = doubleArrayOf(BASE_TEMP + 0.08 * sin(t), BASE_RH + 0.15 * sin(t + 0.4)),
                lastNum = firstNum + i,
                time = nowMs - (count - 1 - i) * 1000L,
            )
        }
    }

    private fun round1(v: Double): Double = Math.round(v * 10.0) / 10.0
}
