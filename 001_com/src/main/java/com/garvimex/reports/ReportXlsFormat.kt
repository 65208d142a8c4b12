package com.garvimex.reports

/** Spreadsheet export format: Modern is XLSX with report sheets, Legacy the old program's layout. */
enum class ReportXlsFormat {
    Modern,
    Legacy,
}
