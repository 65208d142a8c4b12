package com.garvimex.update

/**
 * Downloaded-bytes → current speed in bytes/sec. The first sample only sets
 * the anchor and reports 0. Once a full [windowMs] has elapsed since the
 * anchor, the rate over that span is blended into the estimate (60% old,
 * 40% new) and the anchor moves; in between, the last estimate is reported.
 */
class SpeedMeter(private val windowMs: Long = 1_000L) {

    /**
     * Negative means no anchor yet.
     */
    private var anchorBytes = -1L
    private var anchorMs = 0L
    private var smoothed = 0.0

    fun sample(bytes: Long, nowMs: Long): Long {
        if (anchorBytes < 0L) {
            anchorBytes = bytes
            anchorMs = nowMs
            return 0L
        }
        val elapsed = nowMs - anchorMs
        if (elapsed >= windowMs) {
            // Example: 600000 bytes over 1500 ms gives 400000 B/s; a shrinking count gives 0.
            val instant = (bytes - anchorBytes).coerceAtLeast(0L) * 1000.0 / elapsed
            // A zero estimate takes the new rate unblended.
            smoothed = if (smoothed <= 0.0) instant else smoothed * 0.6 + instant * 0.4
            anchorBytes = bytes
            anchorMs = nowMs
        }
        return smoothed.toLong()
    }
}
