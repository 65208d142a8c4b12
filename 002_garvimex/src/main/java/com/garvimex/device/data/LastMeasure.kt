/*
 * Reads a last-measure packet laid out as 2 skipped bytes, one little-endian u16 per channel, then
 * a 32-bit measure number. makeWith decodes the channels through device.adjust. readRawU16Channels
 * returns the raw channels with the number read as unsigned. synthetic wraps values that are
 * already decoded.
 */
package com.garvimex.device.data

import com.garvimex.device.Device
import java.nio.ByteBuffer
import java.nio.ByteOrder

class LastMeasure private constructor(val lastNum: Long, val values: DoubleArray) {

    override fun toString() = "${this::class.simpleName} : ${values.toList()}, $lastNum"

    companion object {
        const val UNUSED_BYTES_NUMBER = 2

        fun makeWith(device: Device, bytes: ByteArray): LastMeasure {
            val channelsNumber = device.type.channelsNumber
            // With 3 channels at least 2 + 6 + 4 = 12 bytes are needed; shorter input throws, and
            // extra bytes are ignored.
            require(bytes.size >= UNUSED_BYTES_NUMBER + channelsNumber * Short.SIZE_BYTES + Int.SIZE_BYTES)
            val bb = ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
            bb.position(UNUSED_BYTES_NUMBER)
            val values = IntArray(channelsNumber) { bb.short.toUShort().toInt() }
            val lastNumber = bb.int.toLong()
            val decodedValues = device.adjust.decode(values)
            return LastMeasure(lastNumber, decodedValues)
        }

        /** Создаёт замер из уже декодированных значений без прохода через DeviceAdjust. */
        fun synthetic(lastNum: Long, values: DoubleArray): LastMeasure {
            require(values.isNotEmpty())
            return LastMeasure(lastNum, values)
        }

        /** Сырые 16-битные значения каналов и беззнаковый номер последнего замера. */
        fun readRawU16Channels(device: Device, bytes: ByteArray): Pair<Long, IntArray> {
            val channelsNumber = device.type.channelsNumber
            require(bytes.size >= UNUSED_BYTES_NUMBER + channelsNumber * Short.SIZE_BYTES + Int.SIZE_BYTES)
            val bb = ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
            bb.position(UNUSED_BYTES_NUMBER)
            val raw = IntArray(channelsNumber) { bb.short.toUShort().toInt() }
            // Masking keeps the number unsigned, so bytes FF FF FF FF give 4294967295 rather than
            // -1.
            val lastNumber = bb.int.toLong() and 0xffffffffL
            return lastNumber to raw
        }
    }
}
