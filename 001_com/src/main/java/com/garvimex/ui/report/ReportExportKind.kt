package com.garvimex.ui.report

/** Report export format. The constant name is stored in the auto-save settings. */
enum class ReportExportKind {
    Pdf,
    Html,
    Csv,
    Xls,
}
