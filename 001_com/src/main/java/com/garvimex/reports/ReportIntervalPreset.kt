package com.garvimex.reports

/**
 * Quick pick of the report interval relative to the recording period. The interval always
 * ends at the recording end; the id is kept in the template (intervalPreset), "custom" is manual.
 */
enum class ReportIntervalPreset(val id: String, private val windowSec: Long?) {
    Whole("whole", null),
    LastHour("last1h", 3_600L),
    Last3Hours("last3h", 3 * 3_600L),
    Last6Hours("last6h", 6 * 3_600L),
    ;

    /** Interval start, epoch seconds; the window does not go before the recording start. */
    fun startEpoch(availableFrom: Long, availableTo: Long): Long =
        windowSec?.let { maxOf(availableFrom, availableTo - it) } ?: availableFrom

    companion object {
        fun byId(id: String?): ReportIntervalPreset? = entries.firstOrNull { it.id == id }

        /**
         * The preset that matches the interval [from, to]; null if the interval is manual or not all
         * bounds are known. With a short recording period several presets match; the first
         * in the list is taken.
         */
        fun detect(from: Long?, to: Long?, availableFrom: Long?, availableTo: Long?): ReportIntervalPreset? {
            if (from == null || to == null || availableFrom == null || availableTo == null) return null
            if (to != availableTo) return null
            return entries.firstOrNull { it.startEpoch(availableFrom, availableTo) == from }
        }
    }
}
