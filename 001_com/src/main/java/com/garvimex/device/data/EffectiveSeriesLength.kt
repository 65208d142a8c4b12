package com.garvimex.device.data

/**
 * Number of loaded measures in a session: position of the last finite value + 1 over the longest
 * channel. A tail of NaN (unfilled cells) is not counted.
 */
fun List<DoubleArray>.effectiveSeriesLength(): Int =
    maxOfOrNull { ch -> ch.indexOfLast { it.isFinite() } + 1 } ?: 0
