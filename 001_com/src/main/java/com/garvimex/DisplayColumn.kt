package com.garvimex

/**
 * Raw columns read channel rawIdx; derived columns compute derivedKind instead.
 * Equality and hashing cover all five fields, including rawIdx and derivedKind.
 */
data class DisplayColumn(
    val key: String,
    val title: String,
    val rawIdx: Int? = null,
    val isDerived: Boolean = false,
    val derivedKind: String? = null
)
