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
 * Шаг «Отчёт» рабочего экрана (пункт 3 списка, куда прокручивает шаг обучения
 * [SimpleOnboardingTarget.Report]): готовность отчёта по загруженным данным, его настройка и PDF.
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
