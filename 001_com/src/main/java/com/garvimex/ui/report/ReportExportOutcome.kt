package com.garvimex.ui.report

import java.io.File

/** Итог экспорта: текст для строки состояния и записанный файл (null — файл не записан). */
data class ReportExportOutcome(
    val status: String,
    val file: File?,
)
