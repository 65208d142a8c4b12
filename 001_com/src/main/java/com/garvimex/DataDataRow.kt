/*
 * Holds one table row: a number, a date and its measure strings.
 */
package com.garvimex

data class DataDataRow(
    val number: String,
    val date: String,
    val measures: List<String>
)
