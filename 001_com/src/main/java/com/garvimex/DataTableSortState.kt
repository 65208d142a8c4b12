package com.garvimex

/**
 * Сортировка таблицы измерений: [key] — столбец ("no", "session", "time", "ch:<индекс>",
 * "derived:<вид>"), [ascending] — по возрастанию.
 */
data class DataTableSortState(
    val key: String,
    val ascending: Boolean,
)

/** Направление сортировки столбца [key]: 1 — по возрастанию, -1 — по убыванию, null — не сортирует. */
fun sortDirectionFor(retained: DataNavigationRetained, key: String): Int? {
    val s = retained.tableSortState ?: return null
    if (s.key != key) return null
    return if (s.ascending) 1 else -1
}

/** Щелчок по заголовку столбца: по возрастанию → по убыванию → без сортировки. */
fun toggleSort(retained: DataNavigationRetained, key: String) {
    val s = retained.tableSortState
    retained.tableSortState = when {
        s == null || s.key != key -> DataTableSortState(key, ascending = true)
        s.ascending -> DataTableSortState(key, ascending = false)
        else -> null
    }
}
