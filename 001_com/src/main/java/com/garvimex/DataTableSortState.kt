package com.garvimex

/**
 * Measure table sort: [key] is the column ("no", "session", "time", "ch:<index>",
 * "derived:<kind>"), [ascending] means ascending.
 */
data class DataTableSortState(
    val key: String,
    val ascending: Boolean,
)

/** Sort direction of column [key]: 1 ascending, -1 descending, null not sorted. */
fun sortDirectionFor(retained: DataNavigationRetained, key: String): Int? {
    val s = retained.tableSortState ?: return null
    if (s.key != key) return null
    return if (s.ascending) 1 else -1
}

/** Click on a column header: ascending → descending → unsorted. */
fun toggleSort(retained: DataNavigationRetained, key: String) {
    val s = retained.tableSortState
    retained.tableSortState = when {
        s == null || s.key != key -> DataTableSortState(key, ascending = true)
        s.ascending -> DataTableSortState(key, ascending = false)
        else -> null
    }
}
