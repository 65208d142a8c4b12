/*
 * Decodes little-endian session dumps from a device into per-channel arrays of doubles, one list
 * of channels per session. The Builder holds the mutable session-to-channels map and the byte and
 * measure counters that drive the progress values. Raw bytes go through parseData, or
 * already-parsed channels are handed in through storeParsedSession or reuseParsedSession. build
 * then freezes the map together with a catalog number for each session. onlineSnapshot wraps a
 * single live session without a Builder, and withDataMap swaps the data while keeping the sessions
 * and their numbering.
 */
package com.garvimex.device.data

import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.logging.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class DeviceData private constructor(
    val deviceType: DeviceType,
    sessions: List<SessionInfo>,
    data: Map<SessionInfo, List<DoubleArray>>,
    private val catalogSessionNoBySession: Map<SessionInfo, Int>,
) {
    /**
     * Shallow copies: a later change to the Builder's mutable map does not show up here, but the
     * DoubleArray objects themselves are shared.
     */
    val data: Map<SessionInfo, List<DoubleArray>> = data.toMap()
    val sessions: List<SessionInfo> = sessions.toList()

    /**
     * True as soon as the map has any entry, even one holding only empty or NaN channels;
     * hasMeasurements looks at the values instead.
     */
    val hasData: Boolean = data.isNotEmpty()

    fun catalogSessionNumber(session: SessionInfo): Int {
        // Falls back to the 1-based position in sessions, so an unmapped session at index 2 gets
        // 3; a session not in the list gets 1.
        return catalogSessionNoBySession[session]
            ?: sessions.indexOf(session).takeIf { it >= 0 }?.plus(1)
            ?: 1
    }

    fun hasMeasurements(session: SessionInfo): Boolean {
        val channels = data[session] ?: return false
        // Needs at least one finite value in any channel, so NaN-only or empty channels count as
        // no measurements.
        return channels.any { ch -> ch.any { it.isFinite() } }
    }

    fun hasAnyLoadedMeasurements(): Boolean = sessions.any { hasMeasurements(it) }

    fun hasMeasurementsFor(sessions: List<SessionInfo>): Boolean =
        sessions.any { hasMeasurements(it) }

    fun withDataMap(newData: Map<SessionInfo, List<DoubleArray>>): DeviceData {
        return DeviceData(deviceType, sessions, newData, catalogSessionNoBySession)
    }

    class Builder(
        val deviceAdjust: DeviceAdjust,
        val sessions: List<SessionInfo>,
        private val deviceCatalog: List<SessionInfo> = sessions,
    ) {
        val scope = CoroutineScope(Dispatchers.Default)
        private val dataMap = mutableMapOf<SessionInfo, List<DoubleArray>>()

        /**
         * Sum of every session's memorySize; this total is the denominator for both loadProgress
         * and parsingProgress.
         */
        private val dataFullSize: Long = sessions.sumOf { it.memorySize }
        private val totalMeasures: Long = sessions.sumOf { it.measuresCount }
        private var dataFillSize: Long = 0
        private var dataParsedSize: Long = 0
        private var parsedMeasures: Long = 0

        val measuresParsed: Long get() = parsedMeasures
        val measuresTotal: Long get() = totalMeasures

        val bytesLoaded: Long get() = dataFillSize
        val bytesTotal: Long get() = dataFullSize

        val loadProgress: Int
            get() = (dataFillSize.toFloat() / dataFullSize * 100).toInt()

        val parsingProgress: Int
            get() = (dataParsedSize.toFloat() / dataFullSize * 100).toInt()

        /**
         * Guarded against a zero total; for example, 50 parsed out of 200 gives 25.
         */
        val measuresProgress: Int
            get() = if (totalMeasures > 0) {
                (parsedMeasures.toFloat() / totalMeasures * 100).toInt()
            } else {
                0
            }

        fun updateFillSize(delta: Long) {
            dataFillSize += delta
        }

        fun updateParsedSize(delta: Long) {
            dataParsedSize += delta
        }

        fun addParsedMeasures(count: Int = 1) {
            if (count > 0) parsedMeasures += count
        }

        fun parseData(session: SessionInfo, bytes: ByteArray) {
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // A channel count of zero selects the single-channel layout, with one u16 per measure.
            if (deviceAdjust.deviceType.channelsNumber == 0)
                parseOneChannelData(session, bb, bytes.size)
            else
                parseSeveralChannelData(session, bb, bytes.size)
        }

        /** Сохраняет уже распарсенные каналы сессии. */
        fun storeParsedSession(
            info: SessionInfo,
            channels: List<DoubleArray>,
            parsedCount: Int,
            bytesSize: Int,
        ) {
            // Unlike reuseParsedSession, this leaves the byte and measure counters unchanged.
            dataMap[info] = channels
            logParseDiagnostics(info, parsedCount, bytesSize)
        }

        /** Повторное использование уже распарсенных данных сессии с учётом прогресса. */
        fun reuseParsedSession(info: SessionInfo, channels: List<DoubleArray>) {
            dataMap[info] = channels
            // Adds the full session sizes, so progress reaches the same totals as if the session
            // had been loaded and parsed again.
            dataFillSize += info.memorySize
            dataParsedSize += info.memorySize
            parsedMeasures += info.measuresCount
        }

        private fun parseOneChannelData(session: SessionInfo, bb: ByteBuffer, bytesSize: Int) {
            val adjust = deviceAdjust
            val catalogCount = session.measuresCount.toInt()
            val measures = DoubleArray(catalogCount) { Double.NaN }
            var index = 0
            // Stops when fewer than two bytes remain or the catalog count is reached, whichever
            // comes first; an odd trailing byte is never read.
            while (bb.remaining() >= Short.SIZE_BYTES && index < catalogCount) {
                // Reading through toUShort makes a raw 0xFFFF arrive as 65535 rather than -1.
                measures[index] = adjust.decode(bb.short.toUShort().toInt())
                dataParsedSize += Short.SIZE_BYTES
                index++
            }
            dataMap[session] = trimChannelArrays(listOf(measures), index)
            logParseDiagnostics(session, index, bytesSize)
        }

        private fun parseSeveralChannelData(session: SessionInfo, bb: ByteBuffer, bytesSize: Int) {
            val adjust = deviceAdjust
            val catalogCount = session.measuresCount.toInt()
            val channelsNumber = adjust.deviceType.channelsNumber
            val measures = List(channelsNumber) { DoubleArray(catalogCount) { Double.NaN } }
            var index = 0
            // With 3 channels each measure takes 6 bytes, so 20 bytes yield 3 measures and the
            // last 2 bytes are left unread.
            while (bb.remaining() >= Short.SIZE_BYTES * channelsNumber && index < catalogCount) {
                // The values are interleaved: the i-th u16 of each measure goes to channel i.
                val measure = IntArray(channelsNumber) { bb.short.toUShort().toInt() }
                adjust
                    .decode(measure)
                    .forEachIndexed { channelIndex, value -> measures[channelIndex][index] = value }
                dataParsedSize += Short.SIZE_BYTES * channelsNumber
                index++
            }
            dataMap[session] = trimChannelArrays(measures, index)
            logParseDiagnostics(session, index, bytesSize)
        }

        private fun trimChannelArrays(
            channels: List<DoubleArray>,
            parsedCount: Int,
        ): List<DoubleArray> {
            // If nothing was parsed, every channel becomes an empty array instead of a NaN-filled
            // one.
            if (parsedCount <= 0) return channels.map { DoubleArray(0) }
            return channels.map { ch ->
                if (ch.size == parsedCount) ch else ch.copyOf(parsedCount)
            }
        }

        private fun logParseDiagnostics(session: SessionInfo, parsedCount: Int, bytesSize: Int) {
            val catalogCount = session.measuresCount.toInt()
            val sessionNo = catalogSessionNumber(session, deviceCatalog)
            val text =
                "session=$sessionNo parsed=$parsedCount catalog=$catalogCount " +
                    "bytes=$bytesSize memory=${session.memorySize}"
            // A short parse is always a warning; complete parses are logged only for ECLERK_M_WS.
            if (parsedCount < catalogCount) {
                AppLogger.warn("DeviceData", "partial parse: $text")
            } else if (deviceAdjust.deviceType == DeviceType.ECLERK_M_WS) {
                AppLogger.info("DeviceData", "RHTP load: $text")
            }
        }

        fun build(): DeviceData {
            val catalogMap =
                sessions.associateWith { catalogSessionNumber(it, deviceCatalog) }
            return DeviceData(
                deviceType = deviceAdjust.deviceType,
                sessions = sessions,
                data = dataMap,
                catalogSessionNoBySession = catalogMap,
            )
        }
    }

    companion object {
        fun onlineSnapshot(
            deviceType: DeviceType,
            session: SessionInfo,
            perChannel: List<DoubleArray>,
        ): DeviceData {
            require(perChannel.isNotEmpty())
            val expected = session.measuresCount.toInt()
            // Every channel must be exactly measuresCount long; sizes [10, 9] with a count of 10
            // throw IllegalArgumentException.
            require(perChannel.all { it.size == expected }) {
                "onlineSnapshot: размеры ${perChannel.map { it.size }}, ожидалось $expected"
            }
            return DeviceData(
                deviceType = deviceType,
                sessions = listOf(session),
                data = mapOf(session to perChannel),
                catalogSessionNoBySession = mapOf(session to 1),
            )
        }
    }
}
