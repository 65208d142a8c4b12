/*
 * Holds one indexed sample of readings, stamped with creation time.
 */
package com.garvimex.hid

data class OnlineHistoryPoint(
    val index: Int,
    val values: DoubleArray,
    val lastNum: Long = -1L,
    val time: Long = System.currentTimeMillis(),
)
