package com.garvimex.ui.report

import androidx.compose.runtime.Composable
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.ReportViewModel

/**
 * Reads language and manager from composition locals so callers pass only the view model.
 */
@Composable
fun rememberReportScreenState(
    reportVm: ReportViewModel,
    loadSimpleReportPrefs: Boolean = false,
): ReportScreenUiState {
    val appLang = LocalAppLanguage.current
    val manager = LocalAppDependencies.current.manager
    // Delegates to the overload that takes these dependencies explicitly.
    return rememberReportScreenState(
        reportVm = reportVm,
        manager = manager,
        appLang = appLang,
        loadSimpleReportPrefs = loadSimpleReportPrefs,
    )
}
