package com.garvimex.ui.report

/** Формат выгрузки отчёта. Имя константы хранится в настройках автосохранения. */
enum class ReportExportKind {
    Pdf,
    Html,
    Csv,
    Xls,
}
