/*
 * Pairs one data row with the row number held beside it.
 */
package com.garvimex.ui.report

import com.garvimex.reports.DataRow

internal data class ReportDataTableRow(
    val rowNo: Int,
    val row: DataRow
)
