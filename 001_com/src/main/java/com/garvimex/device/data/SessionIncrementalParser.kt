package com.garvimex.device.data

import com.garvimex.device.adjust.DeviceAdjust

/**
 * Parses one session's data as GET_DATA answers arrive.
 *
 * Answer: `[GET_DATA, 0, n, data[n]]`. Data are consecutive measures: `channelsNumber` u16 LE
 * values per measure (with channelsNumber = 0, one value, [DeviceAdjust.decode] by Int).
 * A measure split by an answer boundary is completed from the next answer.
 *
 * @param onFillProgress number of data bytes received by the latest answer
 * @param onParsedDelta number of bytes of the latest parsed measure (called for each measure)
 */
class SessionIncrementalParser(
    private val adjust: DeviceAdjust,
    private val session: SessionInfo,
    private val onFillProgress: (Int) -> Unit,
    private val onParsedDelta: (Int) -> Unit,
) {
    private val channelsNumber = adjust.deviceType.channelsNumber
    private val valuesPerMeasure = if (channelsNumber == 0) 1 else channelsNumber
    private val bytesPerMeasure = valuesPerMeasure * 2
    private val capacity = session.measuresCount.toInt().coerceAtLeast(0)
    private val channels = List(valuesPerMeasure) { DoubleArray(capacity) { Double.NaN } }
    private val pending = ByteArray(bytesPerMeasure)
    private var pendingSize = 0
    private var parsedCount = 0
    private var bytesReceived = 0

    fun appendHidResponse(response: ByteArray) {
        val n = if (response.size >= 3) minOf(response[2].toInt() and 0xFF, response.size - 3) else 0
        if (n <= 0) return
        bytesReceived += n
        onFillProgress(n)
        for (i in 3 until 3 + n) {
            pending[pendingSize++] = response[i]
            if (pendingSize == bytesPerMeasure) {
                parseMeasure()
                pendingSize = 0
            }
        }
    }

    private fun parseMeasure() {
        // Measures beyond the catalog count are not kept.
        if (parsedCount >= capacity) return
        val raw = IntArray(valuesPerMeasure) { i ->
            (pending[2 * i].toInt() and 0xFF) or ((pending[2 * i + 1].toInt() and 0xFF) shl 8)
        }
        if (channelsNumber == 0) {
            channels[0][parsedCount] = adjust.decode(raw[0])
        } else {
            adjust.decode(raw).forEachIndexed { ch, value ->
                if (ch < valuesPerMeasure) channels[ch][parsedCount] = value
            }
        }
        parsedCount++
        onParsedDelta(bytesPerMeasure)
    }

    /** Hands the parsed session channels to [builder] (without counting progress again). */
    fun finish(builder: DeviceData.Builder) {
        val out = if (parsedCount <= 0) {
            channels.map { DoubleArray(0) }
        } else {
            channels.map { ch -> if (ch.size == parsedCount) ch else ch.copyOf(parsedCount) }
        }
        builder.storeParsedSession(session, out, parsedCount, bytesReceived)
    }
}
