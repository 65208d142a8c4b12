/*
 * Holds the last config error and the byte-level steps of a config write: gating the write,
 * splitting a payload into frames, reading a size-prefixed adjust dump, and checking the CRC
 * afterwards. Callers supply all I/O as lambdas, and a failed check stores its message before
 * returning false.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.device.Device
import com.garvimex.device.LegacyAdjustVerify
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Pure/limited helpers for config write pipeline.
 */
class ConfigWriteOps {

    companion object {
        const val CONFIG_MAX_SIZE: Int = 256
        const val BATCH_SIZE: Int = 56
    }

    // Unified config write/refresh failures.
    private val _lastConfigWriteError = MutableStateFlow<String?>(null)

    internal var lastConfigWriteErrorValue: String?
        get() = _lastConfigWriteError.value
        set(value) { _lastConfigWriteError.value = value }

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
        if (trainingDemoActive) return false
        // With no device there is no lock to check, so the write is allowed; a config name
        // starting with # blocks writes only on Android.
        val dev = device ?: return true
        val isMobile = platform == Platform.ANDROID
        val isLocked = dev.config.name.startsWith("#")
        return !(isMobile && isLocked)
    }

    /**
     * Sends a payload in 56-byte chunks.
     * Supports Windows report padding (0x00).
     */
    fun writePayloadInChunks(
        command: Byte,
        payload: ByteArray,
        windowsPad: Boolean,
        perform: (List<Byte>) -> Unit,
    ) {
        var offset = 0
        while (offset < payload.size) {
            // A 130-byte payload goes out in chunks of 56, 56 and 18 bytes at offsets 0, 56 and
            // 112; each frame is command, optional 0x00 pad, offset, length, then the data.
            val len = minOf(ConfigWriteOps.BATCH_SIZE, payload.size - offset)
            val base = mutableListOf(command).apply {
                if (windowsPad) add(0x00.toByte())
                add(offset.toByte())
                add(len.toByte())
            }
            val frame = base + payload.slice(offset until offset + len)
            perform(frame)
            offset += len
        }
    }

    /**
     * Reads adjust dump in chunks and returns it behind a 3-byte header (0, 0, size).
     */
    fun readAdjustPayload(
        performChunk: (bytesCount: Int, offset: Int) -> ByteArray,
    ): ByteArray {
        val payload = mutableListOf<Byte>()
        var offset = 0
        // The loop first assumes the maximum size; once data arrives, its first byte is read as
        // the total length, capped at 256, and becomes the loop bound.
        var sizeExpected = ConfigWriteOps.CONFIG_MAX_SIZE
        while (offset < sizeExpected) {
            val batchSize = minOf(sizeExpected - offset, ConfigWriteOps.BATCH_SIZE)
            val bytesInReport = performChunk(batchSize, offset)
            // Byte 2 of each reply holds the piece length and the data starts at byte 3; a zero or
            // missing length ends the read early.
            val piece = bytesInReport.getOrNull(2)?.toInt()?.and(0xFF) ?: 0
            if (piece <= 0) break
            payload.addAll(bytesInReport.slice(3 until minOf(3 + piece, bytesInReport.size)).toList())
            if (payload.isNotEmpty()) {
                sizeExpected = minOf(ConfigWriteOps.CONFIG_MAX_SIZE, payload[0].toInt().and(0xFF))
            }
            offset += batchSize
        }
        // The length is capped at 255 so it fits the single header byte.
        val bounded = minOf(payload.size, ConfigWriteOps.CONFIG_MAX_SIZE - 1)
        return byteArrayOf(0x00, 0x00, bounded.toByte()) + payload.take(bounded).toByteArray()
    }

    /**
     * Checks adjust CRC after write, then runs [refreshAdjust].
     */
    fun verifyAfterConfigWrite(
        device: Device,
        readAdjust: () -> ByteArray,
        refreshAdjust: () -> Boolean,
        refreshFailedMessage: String,
    ): Boolean {
        val responseAfterWrite: ByteArray = readAdjust()
        // The first three response bytes are skipped before the CRC check.
        val payload = responseAfterWrite.drop(3).toByteArray()

        if (!LegacyAdjustVerify.calibrBlockCrcOk(device.type, payload)) {
            val msg = LegacyAdjustVerify.describeCrcFailure(device.type, payload)
            recordError(msg)
            AppLogger.warn("Config", "writeConfig: $msg")
            return false
        }

        // The refresh runs only after the CRC passes, and if it fails the caller-supplied message
        // is recorded.
        if (!refreshAdjust()) {
            recordError(refreshFailedMessage)
            return false
        }

        return true
    }
}
