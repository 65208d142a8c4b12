package com.garvimex.device.data

import com.garvimex.device.adjust.DeviceAdjust

/**
 * Разбор данных одной сессии по мере прихода ответов GET_DATA.
 *
 * Ответ: `[GET_DATA, 0, n, data[n]]`. Данные — подряд идущие замеры: `channelsNumber` значений
 * u16 LE на замер (при channelsNumber = 0 — одно значение, [DeviceAdjust.decode] по Int).
 * Замер, разрезанный границей ответов, дособирается из следующего ответа.
 *
 * @param onFillProgress число байт данных, принятых очередным ответом
 * @param onParsedDelta число байт очередного разобранного замера (вызывается на каждый замер)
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
        // Замеры сверх числа по каталогу не сохраняются.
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

    /** Отдаёт разобранные каналы сессии в [builder] (без повторного учёта прогресса). */
    fun finish(builder: DeviceData.Builder) {
        val out = if (parsedCount <= 0) {
            channels.map { DoubleArray(0) }
        } else {
            channels.map { ch -> if (ch.size == parsedCount) ch else ch.copyOf(parsedCount) }
        }
        builder.storeParsedSession(session, out, parsedCount, bytesReceived)
    }
}
