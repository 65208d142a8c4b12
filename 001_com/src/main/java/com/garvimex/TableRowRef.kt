package com.garvimex

/**
 * rowNo counts across all sessions from 1, before any filtering.
 * Comparators in this package order rows by rowNo, sessionDisplayNo or epochSec.
 */
data class TableRowRef(
    val rowNo: Int,
    val sessionIdx: Int,
    val sessionDisplayNo: Int,
    val measureIdx: Int,
    val ts: String,
    val epochSec: Long
)
