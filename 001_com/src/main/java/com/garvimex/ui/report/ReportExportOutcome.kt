package com.garvimex.ui.report

import java.io.File

/** Export result: status line text and the written file (null means no file was written). */
data class ReportExportOutcome(
    val status: String,
    val file: File?,
)
