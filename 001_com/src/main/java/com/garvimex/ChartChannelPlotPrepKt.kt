/*
 * Builds one Long key from every display index and its prep's range flag and exact y bounds,
 * folded with a 31 multiplier in ascending key order, so map iteration order never changes the
 * result.
 */
package com.garvimex

fun chartPlotPrepCacheKey(prepByDisplayIndex: Map<Int, ChartChannelPlotPrep>): Long {
    var h = 0L
    for ((k, v) in prepByDisplayIndex.entries.sortedBy { it.key }) {
        h = h * 31L + k
        h = h * 31L + v.hasFiniteRange.hashCode()
        h = h * 31L + v.yMin.toBits()
        h = h * 31L + v.yMax.toBits()
    }
    return h
}
