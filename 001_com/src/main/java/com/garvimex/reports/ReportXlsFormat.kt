package com.garvimex.reports

/** Формат Excel-выгрузки: Modern — XLSX с листами отчёта, Legacy — раскладка старой программы. */
enum class ReportXlsFormat {
    Modern,
    Legacy,
}
