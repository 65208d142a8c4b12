/*
 * Pairs a table header with a function computing its value per DataRow.
 */
package com.garvimex.reports

internal data class PdfDerivedTableColumn(
    val tableHeader: String,
    val valueAt: (DataRow) -> Double,
)
