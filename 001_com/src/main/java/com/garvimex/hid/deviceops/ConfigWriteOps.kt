/*
 * Keeps the last config-write error in a state flow and provides byte-level helpers for a config
 * write: a permission check, chunked upload framing, chunked readback of the adjust block and
 * post-write verification. The transport is passed in as lambdas, so these methods only frame
 * reports and parse responses. verifyAfterConfigWrite expects readAdjust to return data in the
 * shape readAdjustPayload builds, with a three-byte header before the block.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.device.Device
import com.garvimex.device.LegacyAdjustVerify
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.min

class ConfigWriteOps {
    private val _lastConfigWriteError = MutableStateFlow<String?>(null)

    internal var lastConfigWriteErrorValue: String?
        get() = _lastConfigWriteError.value
        set(value) {
            _lastConfigWriteError.value = value
        }

    fun clearError() {
        _lastConfigWriteError.value = null
    }

    fun recordError(message: String?) {
        _lastConfigWriteError.value = message
    }

    fun isConfigWriteAllowed(
        device: Device?,
        platform: Platform,
        trainingDemoActive: Boolean = false,
    ): Boolean {
        // A training demo blocks writes on every platform; with no device the write is allowed.
        if (trainingDemoActive) return false
        val dev = device ?: return true
        return when (platform) {
            Platform.ANDROID -> !dev.config.name.startsWith("#")
            else -> true
        }
    }

    fun writePayloadInChunks(
        command: Byte,
        payload: ByteArray,
        windowsPad: Boolean,
        perform: (List<Byte>) -> Unit,
    ) {
        var offset = 0
        while (offset < payload.size) {
            // A 120-byte payload goes out as chunks of 56, 56 and 8 bytes at offsets 0, 56 and
            // 112.
            val chunkSize = minOf(BATCH_SIZE, payload.size - offset)
            val report = mutableListOf<Byte>()
            // Each report is the command, a zero byte when windowsPad is set, the offset, the
            // chunk length, then the chunk data.
            report += command
            if (windowsPad) {
                report += 0
            }
            report += offset.toByte()
            report += chunkSize.toByte()
            report.addAll(payload.slice(offset until offset + chunkSize))
            perform(report)
            offset += chunkSize
        }
    }

    fun readAdjustPayload(performChunk: (count: Int, offset: Int) -> ByteArray): ByteArray {
        val payload = mutableListOf<Byte>()
        var sizeExpected = CONFIG_MAX_SIZE
        var offset = 0

        while (offset < sizeExpected) {
            val count = min(sizeExpected - offset, BATCH_SIZE)
            val response = performChunk(count, offset)
            // Response byte 2 is the chunk length and the data starts at byte 3; a missing or zero
            // length ends the read early.
            val chunkSize = response.getOrNull(2)?.toInt()?.and(0xFF) ?: 0
            if (chunkSize <= 0) break
            val start = 3
            val end = min(start + chunkSize, response.size)
            payload.addAll(response.slice(start until end))
            // The first payload byte holds the full block length.
            if (payload.isNotEmpty()) {
                // If the first byte is 100, the target drops from 256 to 100, so after the first
                // 56 bytes the next request asks for 44.
                sizeExpected = min(CONFIG_MAX_SIZE, payload.first().toInt() and 0xFF)
            }
            offset += count
        }

        val size = min(payload.size, 255)
        // The result has the same shape as a response header: two zero bytes and a length byte,
        // then at most 255 payload bytes.
        return byteArrayOf(0, 0, size.toByte()) + payload.take(size).toByteArray()
    }

    fun verifyAfterConfigWrite(
        device: Device,
        readAdjust: () -> ByteArray,
        refreshAdjust: () -> Boolean,
        refreshFailedMessage: String,
    ): Boolean {
        // The refresh runs only after the CRC check on the block without its three header bytes
        // passes.
        val adjustPayload = readAdjust().drop(3).toByteArray()
        if (!LegacyAdjustVerify.calibrBlockCrcOk(device.type, adjustPayload)) {
            val details = LegacyAdjustVerify.describeCrcFailure(device.type, adjustPayload)
            recordError(details)
            AppLogger.warn("Config", "writeConfig: $details")
            return false
        }
        if (!refreshAdjust()) {
            recordError(refreshFailedMessage)
            return false
        }
        return true
    }

    companion object {
        const val CONFIG_MAX_SIZE: Int = 256
        const val BATCH_SIZE: Int = 56
    }
}
