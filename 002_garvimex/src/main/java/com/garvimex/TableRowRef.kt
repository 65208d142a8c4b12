/*
 * Identifies one table row by row, session and measure indices, plus timestamps.
 */
package com.garvimex

data class TableRowRef(
    val rowNo: Int,
    val sessionIdx: Int,
    val sessionDisplayNo: Int,
    val measureIdx: Int,
    val ts: String,
    val epochSec: Long
)
