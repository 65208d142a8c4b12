/*
 * Reads device memory over HID in chunks of at most 56 bytes through caller-supplied transport
 * lambdas. The catalog pass feeds chunks into SessionInfo.Builder, whose expected size can shrink
 * the read after each chunk. The measurement pass walks each session's address ranges and patches
 * one reused request buffer per chunk. It checks each response length and streams the responses
 * into an incremental parser that updates the shared DeviceData.Builder, and it reports throttled
 * progress and logs timing for each session.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionCatalogReadResult
import com.garvimex.device.data.SessionIncrementalParser
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.GetDataReportCodec
import com.garvimex.logging.AppLogger

/** Thin GET_DATA chunk orchestration; wire decoding lives in [SessionInfo.Builder] / [SessionIncrementalParser]. */
class SessionHidReadOps {
    /**
     * Created on the first measurement read and reused for every chunk after that; its layout
     * follows the windowsPad value passed on that first call.
     */
    private var getDataRequestBuffer: ByteArray? = null

    fun readSessionInfos(
        device: Device,
        performMftChunk: (size: Int, offset: Int) -> ByteArray,
    ): List<SessionInfo> = readSessionCatalog(device, performMftChunk).sessions

    fun readSessionCatalog(
        device: Device,
        performMftChunk: (size: Int, offset: Int) -> ByteArray,
    ): SessionCatalogReadResult {
        val builder = SessionInfo.Builder(device.type, device.config.periodSeconds)
        var offset = 0
        var sizeExpected = SESSIONS_MAX_SIZE
        while (offset < sizeExpected) {
            // With sizeExpected 256, the offsets run 0, 56, 112, 168 and 224, and the last chunk
            // is 32 bytes.
            val chunk = minOf(sizeExpected - offset, 56)
            builder.parseInfos(performMftChunk(chunk, offset))
            // The builder's expectation, derived from what it has parsed so far, can lower the
            // target but is capped at 256; if it falls to or below the new offset, the loop ends
            // after this chunk.
            sizeExpected = minOf(SESSIONS_MAX_SIZE, builder.rawSizeExpected)
            offset += chunk
        }
        val sessions = builder.build()
        if (builder.lastTruncated) {
            AppLogger.warn("SessionLoad") {
                "MFT catalog truncated: declared=${builder.lastDeclaredCount}, parsed=${sessions.size}"
            }
        }
        return SessionCatalogReadResult(
            sessions = sessions,
            declaredCount = builder.lastDeclaredCount,
            truncated = builder.lastTruncated,
        )
    }

    /**
     * [performReportFast] sends one GET_DATA report per chunk and returns the response report.
     */
    fun readSessionMeasurements(
        sessionsToRead: List<SessionInfo>,
        adjust: DeviceAdjust,
        windowsPad: Boolean,
        performReportFast: (buffer: ByteArray) -> ByteArray,
        builder: DeviceData.Builder,
        onProgress: (sessionIndex: Int, sessionTotal: Int, bytesRead: Int, sessionTotalBytes: Int) -> Unit = { _, _, _, _ -> },
    ) {
        val requestBuffer = getGetDataRequestBuffer(windowsPad)
        sessionsToRead.forEachIndexed { sessionIdx, sessionInfo ->
            val totalBytes = sessionInfo.memorySize.toInt().coerceAtLeast(1)
            var bytesReadInSession = 0
            var lastProgressBytes = -1
            var lastProgressMeasures = -1L
            var chunkCount = 0
            val sessionStartNs = System.nanoTime()
            onProgress(sessionIdx, sessionsToRead.size, bytesReadInSession, totalBytes)
            val parser = SessionIncrementalParser(
                adjust,
                sessionInfo,
                onFillProgress = { filled -> builder.updateFillSize(filled.toLong()) },
                onParsedDelta = { delta ->
                    builder.updateParsedSize(delta.toLong())
                    builder.addParsedMeasures(1)
                },
            )
            sessionInfo.addressRanges.forEach { range ->
                var addr = range.first.toLong()
                while (addr < range.second.toLong()) {
                    // Range ends are exclusive: a range of (0, 120) yields requests of 56, 56 and
                    // 8 bytes.
                    val chunk = minOf(56L, range.second.toLong() - addr).toInt()
                    GetDataReportCodec.patchRequest(
                        requestBuffer,
                        offset = addr.toInt(),
                        chunkSize = chunk,
                        includeWinReportIdByte = windowsPad,
                    )
                    val reportBuffer = performReportFast(requestBuffer)
                    val responseSize = GetDataReportCodec.responsePayloadLength(reportBuffer)
                    // A reply of any other length aborts the whole read with
                    // IllegalArgumentException, rather than advancing the address by a mismatched
                    // amount.
                    require(responseSize == chunk) {
                        "GET_DATA at $addr: expected $chunk bytes, received $responseSize"
                    }
                    parser.appendHidResponse(reportBuffer)
                    bytesReadInSession += responseSize
                    chunkCount++
                    val clampedRead = bytesReadInSession.coerceAtMost(totalBytes)
                    val measuresNow = builder.measuresParsed
                    // Throttles callbacks so that one is sent on completion, after at least 1024
                    // new bytes, or whenever the builder's measure count has grown.
                    if (clampedRead == totalBytes ||
                        clampedRead - lastProgressBytes >= 1024 ||
                        measuresNow > lastProgressMeasures
                    ) {
                        onProgress(sessionIdx, sessionsToRead.size, clampedRead, totalBytes)
                        lastProgressBytes = clampedRead
                        lastProgressMeasures = measuresNow
                    }
                    addr += responseSize.toLong()
                }
            }
            // Hands whatever the parser still holds to the builder before the session's elapsed
            // time is taken.
            parser.finish(builder)
            val sessionMs = (System.nanoTime() - sessionStartNs) / 1_000_000
            val sizeKb = sessionInfo.memorySize / 1024.0
            // Avoids dividing by zero when a session finishes in under a millisecond.
            val throughputKbS = if (sessionMs > 0) sizeKb * 1000.0 / sessionMs else 0.0
            AppLogger.info("SessionLoad") {
                "session ${sessionIdx + 1}/${sessionsToRead.size}: ${sizeKb.toLong()} KB, " +
                    "chunks=$chunkCount, ${sessionMs}ms, ${throughputKbS.toLong()} KB/s"
            }
        }
    }

    private fun getGetDataRequestBuffer(windowsPad: Boolean): ByteArray {
        if (getDataRequestBuffer == null) {
            getDataRequestBuffer = GetDataReportCodec.createRequestBuffer(includeWinReportIdByte = windowsPad)
        }
        return getDataRequestBuffer!!
    }

    companion object {
        private const val SESSIONS_MAX_SIZE = 256
    }
}
