/*
 * Holds a loading state and derives a fraction from the first counter pair with a positive total:
 * values, then bytes, then items.
 */
package com.garvimex.hid

data class LoadingProgress(
    val isLoading: Boolean = false,
    val message: String = "",
    val current: Int = 0,
    val total: Int = 0,
    val bytesCurrent: Long = 0L,
    val bytesTotal: Long = 0L,
    // Счётчики значений; при расчёте прогресса имеют приоритет над байтами.
    val valuesCurrent: Long = 0L,
    val valuesTotal: Long = 0L,
) {
    val progress: Float
        get() = when {
            valuesTotal > 0L -> (valuesCurrent.toFloat() / valuesTotal).coerceIn(0f, 1f)
            bytesTotal > 0L -> (bytesCurrent.toFloat() / bytesTotal).coerceIn(0f, 1f)
            // The item ratio is used as is, so 3 of 4 gives 0.75; with no positive total, progress
            // is -1.
            total > 0 -> current.toFloat() / total
            else -> -1f
        }

    val hasPercent: Boolean
        get() = valuesTotal > 0L || bytesTotal > 0L || total > 0

    /**
     * Example: progress 0.427 gives 42. Without any positive total it gives 0, so the -1 value
     * never shows.
     */
    val percentInt: Int
        get() = if (hasPercent) (progress * 100).toInt().coerceIn(0, 100) else 0
}
