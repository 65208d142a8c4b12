package com.garvimex.ui.report

import androidx.compose.runtime.Composable
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.ReportViewModel

// Composable entry point that gathers the current app language and dependencies from
// composition locals and builds the report screen state from them.
@Composable
fun rememberReportScreenState(
    reportVm: ReportViewModel,
    loadSimpleReportPrefs: Boolean = false,
): ReportScreenUiState {
    // Reading these locals here means a change to the language or dependencies recomposes this
    // call and rebuilds the state.
    val appLang = LocalAppLanguage.current
    val deps = LocalAppDependencies.current
    // Only the dependencies' manager is passed on.
    return rememberReportScreenState(
        reportVm = reportVm,
        manager = deps.manager,
        appLang = appLang,
        loadSimpleReportPrefs = loadSimpleReportPrefs,
    )
}
