package com.garvimex.device.data

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.device.DeviceType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant

/**
 * Информация о секции памяти устройства, которая содержит измерения.
 * Одна сессия непрерывно работающего прибора между итоговыми инфо
 *
 * При секции, пересекающей границу циклической памяти, [addressRanges]
 * содержит два диапазона в естественном порядке чтения (begin → mem_size, 0 → end), а
 * [memorySize] — их общий размер.
 *
 * @property beginAddress Начальный адрес секции в памяти (может превышать endAddress при переходе через границу памяти)
 * @property endAddress Конечный адрес секции в памяти
 * @property startTime Время начала сессии (секунды эпохи устройства)
 * @property deviceType Тип устройства
 * @property recordPeriod Период записи измерений (секунды)
 * @property measureWallEpochMillis По одному [Long] (epoch millis), если готовы «настенное» время по каждому измерению
 */
data class SessionInfo(
    private val beginAddress: Long,
    private val endAddress: Long,
    private val startTime: Long,
    private val deviceType: DeviceType,
    private val recordPeriod: Int,
    private val measureWallEpochMillis: LongArray? = null,
) {
    /** MFT / .ecl record: adrbeg, adrend (inclusive), tbeg, as in [Builder]. */
    constructor(
        adrbeg: Long,
        adrend: Long,
        tbeg: Long,
        type: DeviceType,
        periodSeconds: Int,
    ) : this(
        beginAddress = adrbeg,
        endAddress = adrend,
        startTime = tbeg,
        deviceType = type,
        recordPeriod = periodSeconds,
    )

    val addressRanges: List<Pair<Long, Long>>

    /** Размер сессии [bytes] */
    val memorySize: Long

    /** Кол-во измерений */
    val measuresCount: Long

    val period: Int
        get() = recordPeriod

    val startDateTime: Instant
    val endDateTime: Instant

    init {
        val memorySize = deviceType.memorySize.toLong()
        // Each measure takes 2 bytes per channel. With zero channels, measuresCount is 0.
        val bytesPerMeasure = deviceType.channelsNumber * 2
        // posMod brings out-of-range or negative addresses into 0 until memory size before the
        // ranges are built.
        val b = posMod(beginAddress, memorySize)
        // endAddress is inclusive, so +1 makes the end exclusive. If begin equals that end after
        // wrapping, the section spans the whole memory. Example: memory 1000, begin 900, end 99
        // gives ranges (900,1000) and (0,100), for 200 bytes.
        val endExcl = posMod(endAddress + 1, memorySize)
        addressRanges = if (b < endExcl) {
            listOf(b to endExcl)
        } else {
            listOf(b to memorySize, 0L to endExcl)
        }
        val dataSize = addressRanges.sumOf { (start, end) -> end - start }
        
        this.memorySize = dataSize
        measuresCount = if (bytesPerMeasure > 0) dataSize / bytesPerMeasure else 0L
        val ms = measureWallEpochMillis
        if (ms != null) {
            // When wall-clock times are given, there must be exactly one per measure; otherwise
            // construction throws.
            if (ms.size.toLong() != measuresCount) {
                throw IllegalArgumentException("measureWallEpochMillis.size=${ms.size} != measuresCount=$measuresCount")
            }
            startDateTime = Instant.ofEpochMilli(ms.first())
            endDateTime = Instant.ofEpochMilli(ms.last())
        } else {
            startDateTime = deviceEpochSecondsToInstant(startTime)
            // The multiplication is done in Long to avoid Int overflow. Example: period 60 with 10
            // measures ends 600 s after the start.
            endDateTime = deviceEpochSecondsToInstant(startTime + recordPeriod.toLong() * measuresCount)
        }
    }

    /**
     * Собирает список сессий из принятых пакетов с информацией о секциях памяти.
     */
    class Builder(private val deviceType: DeviceType, private val recordPeriod: Int) {
        var filled = false
            private set

        private val rawData = mutableListOf<Byte>()

        /** Ожидаемый размер данных (первый принятый байт), пока он не получен — [Int.MAX_VALUE] */
        @get:JvmName("rawSizeExpectedValue")
        val rawSizeExpected: Int
            get() = if (rawData.isEmpty()) Int.MAX_VALUE else rawData[0].toInt() and 0xFF

        fun getRawSizeExpected(): Int = rawSizeExpected

        /** Число сессий в инфо (байт 1), если уже принят заголовок секции */
        var lastDeclaredCount: Int = 0
            private set

        /** true, если в последний [build] не все записи из [lastDeclaredCount] вошли в список сессий */
        var lastTruncated: Boolean = false
            private set


        fun parseInfos(bytes: ByteArray) {
            // байт 2 — длина полезных данных, сами данные начинаются с байта 3
            val dataCount = bytes[2].toInt()
            val startByte = 3
            val stopByte = startByte + dataCount - 1
            // Each packet must carry at least two payload bytes that fit in the array; otherwise
            // it throws IllegalArgumentException.
            require(stopByte < bytes.size && startByte+1<=stopByte)
            rawData.addAll(bytes.slice(startByte..stopByte))
            // The first accumulated byte is the total expected size, so filled turns true only
            // once that many bytes have arrived across packets.
            if (rawData.size < rawSizeExpected) return
            filled = true
        }

        fun build(): List<SessionInfo> {
            // These are reset so they describe only this call.
            lastDeclaredCount = 0
            lastTruncated = false
            if (rawData.size < 2) return emptyList()
            val bb = ByteBuffer.wrap(rawData.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            val sectionSize = bb.get().toInt() and 0xFF
            if (sectionSize <= 0) return emptyList()
            val declared = bb.get().toInt() and 0xFF
            lastDeclaredCount = declared
            // каждая запись — 12 байт (начало, конец, время старта), не более 21 записи
            val maxEntries = minOf(
                declared,
                bb.remaining() / 12,
                21,
            )
            lastTruncated = maxEntries < declared
            data class RawSession(val begin: Long, val end: Long, val start: Long)
            val rawSessions = mutableListOf<RawSession>()
            repeat(maxEntries) {
                if (bb.remaining() < 12) {
                    lastTruncated = true
                    return@repeat
                }
                val begin = bb.int.toLong()
                val end = bb.int.toLong()
                /**
                 * The start time is read as unsigned 32-bit, while addresses stay signed and are
                 * wrapped later by posMod.
                 */
                val start = bb.int.toUInt().toLong()
                rawSessions.add(RawSession(begin, end, start))
            }
            if (rawSessions.isEmpty()) return emptyList()
            // Forcing the period to at least 1 keeps consecutive measure times distinct.
            val defaultPeriod = recordPeriod.coerceAtLeast(1)
            return rawSessions.map { raw ->
                SessionInfo(
                    beginAddress = raw.begin,
                    endAddress = raw.end,
                    startTime = raw.start,
                    deviceType = deviceType,
                    recordPeriod = defaultPeriod,
                )
            }
        }
    }

    /**
     * [index] — номер измерения внутри сессии (0..measuresCount-1).
     */
    fun dateTimeForMeasureIndex(index: Long): Instant {
        val wall = measureWallEpochMillis
        if (wall != null && wall.isNotEmpty()) {
            // Out-of-range indexes clamp to the first or last wall time.
            val i = index.toInt().coerceIn(0, wall.lastIndex)
            return Instant.ofEpochMilli(wall[i])
        }
        return startDateTime.plusSeconds(index * period)
    }

    /**
     * Заполняет [dest] милли-эпохой для каждого измерения.
     * Если [measureWallEpochMillis] не готов, считает линейно от [startDateTime] и [period].
     */
    fun writeMeasureEpochMillisTo(dest: LongArray, destOffset: Int, count: Int) {
        if (count <= 0) return
        val wall = measureWallEpochMillis
        if (wall != null && wall.isNotEmpty()) {
            for (i in 0 until count) {
                // Positions beyond the wall array repeat its last time.
                dest[destOffset + i] = wall[i.coerceIn(0, wall.lastIndex)]
            }
            return
        }
        val startMs = startDateTime.toEpochMilli()
        val stepMs = period * 1000L
        for (i in 0 until count) {
            dest[destOffset + i] = startMs + i * stepMs
        }
    }
}

/** Remainder brought into 0 until [m], also for a negative [x]. */
private fun posMod(x: Long, m: Long): Long = ((x % m) + m) % m
