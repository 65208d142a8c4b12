package com.garvimex.reports

import java.time.Instant

/**
 * One report data row: session number in the catalog, measure time and channel values.
 * vals are indexed by the device's raw channel index until the row is projected onto the chosen
 * channels; a missing value is NaN.
 */
data class DataRow(
    val sessionNo: Int,
    val time: Instant,
    val vals: List<Double>,
)
