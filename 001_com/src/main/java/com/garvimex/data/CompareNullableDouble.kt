package com.garvimex.data

/**
 * Compares values for sorting: [ascending] sets the order of numbers, and empty values (null)
 * go last in both directions.
 */
fun compareNullableDouble(a: Double?, b: Double?, ascending: Boolean): Int = when {
    a == null && b == null -> 0
    a == null -> 1
    b == null -> -1
    ascending -> a.compareTo(b)
    else -> b.compareTo(a)
}
