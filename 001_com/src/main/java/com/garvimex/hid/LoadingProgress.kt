/*
 * Holds a snapshot of a loading operation and derives a fraction from values, then bytes, then
 * item counts, whichever total is positive first.
 */
package com.garvimex.hid

data class LoadingProgress(
    val isLoading: Boolean = false,
    val message: String = "",
    val current: Int = 0,
    val total: Int = 0,
    val bytesCurrent: Long = 0,
    val bytesTotal: Long = 0,
    val valuesCurrent: Long = 0,
    val valuesTotal: Long = 0,
) {
    val progress: Float
        get() = when {
            valuesTotal > 0 -> (valuesCurrent.toFloat() / valuesTotal.toFloat()).coerceIn(0f, 1f)
            bytesTotal > 0 -> (bytesCurrent.toFloat() / bytesTotal.toFloat()).coerceIn(0f, 1f)
            total > 0 -> (current.toFloat() / total.toFloat())
            else -> -1f
        }

    val hasPercent: Boolean
        get() = valuesTotal > 0 || bytesTotal > 0 || total > 0

    /**
     * Example: bytes 3 of 4 gives 0.75, so 75; without any total, 0.
     */
    val percentInt: Int
        get() = if (hasPercent) (progress * 100f).toInt().coerceIn(0, 100) else 0
}
