/*
 * Builds the setup sheet for writing one configuration to a batch of devices, and guards its
 * dismissal. The composable lays out a scrolling column with a hint, two digit-only inputs for
 * start index and count, a preview box of the first and last names, the source label and the
 * shared config form. All inputs live in caller-owned MutableState values, so edits flow back to
 * the caller, which computes the preview and the truncation flag passed in. dismissWhenIdle reads
 * the current UI state and closes the sheet only when no write is active.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import com.garvimex.device.masswrite.MassConfigWriteUiState
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.LabeledField
import com.garvimex.theme.Radius
import java.time.Instant

@Composable
private fun ColumnScope.massConfigSetupSheetContent(
    isDark: Boolean,
    sourceLabel: String,
    form: DeviceConfigFormState,
    scheduleNow: Instant,
    startIndexText: MutableState<String>,
    countText: MutableState<String>,
    previewFirst: String,
    previewLast: String,
    willTruncate: Boolean,
    loadedTemplateName: MutableState<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = t(TrKey.MASS_CONFIG_BATCH_HINT),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            LabeledField(
                label = t(TrKey.MASS_CONFIG_START_INDEX),
                value = startIndexText.value,
                onChange = { startIndexText.value = it.filter { ch -> ch.isDigit() }.take(4) },
                isDark = isDark,
                modifier = Modifier.weight(1f)
            )
            LabeledField(
                label = t(TrKey.MASS_CONFIG_TARGET_COUNT),
                value = countText.value,
                onChange = { countText.value = it.filter { ch -> ch.isDigit() }.take(3) },
                isDark = isDark,
                modifier = Modifier.weight(1f)
            )
        }
        // Tinted preview box; the background alpha is higher in dark theme (0.14 versus 0.08) to
        // stay visible, while the border alpha is fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    DS.blue600.copy(alpha = if (isDark) 0.14f else 0.08f),
                    Radius.chipShape
                )
                .border(1.dp, DS.blue600.copy(alpha = 0.28f), Radius.chipShape)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = t(TrKey.MASS_CONFIG_PREVIEW_FMT, previewFirst, previewLast),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold
            )
            // The warning appears only when the caller sets willTruncate; this sheet does not
            // compute it.
            if (willTruncate) {
                Text(
                    text = t(TrKey.MASS_CONFIG_TRUNCATE_WARN),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.dangerFg(isDark)
                )
            }
        }
        Text(
            text = "${t(TrKey.MASS_CONFIG_SUMMARY_SOURCE)}: $sourceLabel",
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark)
        )
        DeviceConfigForm(
            form = form,
            isDark = isDark,
            currentTime = scheduleNow,
            onLoadTemplateFile = { template: LoggerTemplate, fileName: String ->
                form.load(MassConfigTemplateSnapshot.fromLoggerTemplate(template))
                form.fillScheduleDates()
                loadedTemplateName.value = fileName
            },
            fileNameFieldTr = TrKey.MASS_CONFIG_BASE_NAME
        )
    }
}

/**
 * If a write is active, the dismissal is ignored and onDismiss is not called, so the sheet stays
 * open until the state reports it inactive.
 */
private fun dismissWhenIdle(
    onDismiss: () -> Unit,
    ui: State<MassConfigWriteUiState>
): Unit {
    val s = ui.progressUiState()
    if (s.isActive) return
    onDismiss()
}

/**
 * Returns the state's current value at call time.
 */
private fun State<MassConfigWriteUiState>.progressUiState(): MassConfigWriteUiState =
    value
