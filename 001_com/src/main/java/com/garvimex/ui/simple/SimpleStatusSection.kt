package com.garvimex.ui.simple

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t

/**
 * The "Report" step of the work screen (item 3 of the list, where the onboarding step
 * [SimpleOnboardingTarget.Report] scrolls to): report readiness for the loaded data, its setup and PDF.
 */
@Composable
fun SimpleStatusSection(modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        SimpleWorkflowStepHeader(
            stepIndex = 4,
            title = t(TrKey.SIMPLE_STEP_REPORT_TITLE),
            hint = t(TrKey.SIMPLE_STEP_REPORT_HINT),
        )
        Spacer(Modifier.height(8.dp))
        SimpleReportSection(Modifier.simpleOnboardingTarget(SimpleOnboardingTarget.Report))
    }
}
