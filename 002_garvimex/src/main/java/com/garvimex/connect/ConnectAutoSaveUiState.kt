/*
 * Immutable snapshot of auto-save progress for display: phase, text, step counters and an optional
 * run path.
 */
package com.garvimex.connect

import com.garvimex.ui.report.ReportExportKind

data class ConnectAutoSaveUiState(
    val phase: ConnectAutoSavePhase = ConnectAutoSavePhase.Idle,
    val title: String = "",
    val detail: String = "",
    val runDirPath: String? = null,
    val exportKind: ReportExportKind? = null,
    val stepIndex: Int = 0,
    val stepTotal: Int = 0,
    val busy: Boolean = false,
) {
    /**
     * Joins the non-blank title and detail with a newline; if both are blank, the result is an
     * empty string.
     */
    val message: String
        get() = listOf(title, detail).filter { it.isNotBlank() }.joinToString("\n")
}
