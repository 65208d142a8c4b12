/*
 * Pure helpers for the report screen that map channel selection flags to raw indexes and cycle a
 * table column's sort state.
 */
package com.garvimex.ui.report

fun selectedRawChannelIndexes(
    selectedFlags: List<Boolean>,
    channelRawIndexes: List<Int>,
): Set<Int>? {
    val selected = selectedFlags.indices
        .filter { selectedFlags.getOrElse(it) { true } }
        .mapNotNull { channelRawIndexes.getOrNull(it) }
        .toSet()
    // Null means the selection set is as large as the channel list, e.g. flags [true,true] over
    // raw indexes [3,7] gives null, and [true,false] gives {3}.
    return selected.takeUnless { it.size == channelRawIndexes.size }
}

fun toggleReportTableSort(
    current: ReportDataTableSortState?,
    key: String,
): ReportDataTableSortState? = when {
    // Sort cycle for a column: a new key starts ascending, ascending turns descending, and
    // descending clears the sort.
    current?.key != key -> ReportDataTableSortState(key = key, ascending = true)
    current.ascending -> ReportDataTableSortState(key = key, ascending = false)
    else -> null
}

fun reportTableSortDirection(
    state: ReportDataTableSortState?,
    key: String,
): Int? = when {
    state?.key == key -> if (state.ascending) 1 else -1
    else -> null
}
