package com.garvimex.data

/**
 * Сравнение значений для сортировки: [ascending] задаёт порядок чисел, а пустые значения (null)
 * в обоих направлениях идут в конце.
 */
fun compareNullableDouble(a: Double?, b: Double?, ascending: Boolean): Int = when {
    a == null && b == null -> 0
    a == null -> 1
    b == null -> -1
    ascending -> a.compareTo(b)
    else -> b.compareTo(a)
}
