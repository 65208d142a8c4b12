/*
 * Holds a sort key and direction; ascending false means descending order.
 */
package com.garvimex.ui.report

data class ReportDataTableSortState(val key: String, val ascending: Boolean)
