/*
 * Renders a compact loading status block from one LoadingProgress: a header row with a label and
 * an optional percent, an optional values counter, and a linear bar. Every part reads only from
 * prog, so the text and the bar describe the same snapshot. The hasPercent flag decides both
 * whether the percent text appears and whether the bar is determinate or indeterminate.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.hid.LoadingProgress
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsLinearProgress

/**
 * Компактная полоса статуса для [LoadingProgress]: подпись, процент, счётчик значений, когда
 * [LoadingProgress.valuesTotal] > 0, и линейный индикатор (неопределённый, если процента нет).
 */
@Composable
fun SimpleLoadingProgress(
    prog: LoadingProgress,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank or whitespace-only message falls back to the translated downloading text.
            val label = prog.message.ifBlank { t(TrKey.SIMPLE_DOWNLOADING) }
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.bodySmall,
            )
            // Without a percent, the weighted label keeps the whole row width.
            if (prog.hasPercent) {
                Text(
                    text = "${prog.percentInt}%",
                    color = DS.blue600,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The counter is skipped when valuesTotal is zero or negative; with 3 of 10, both numbers
        // are passed as format arguments.
        if (prog.valuesTotal > 0) {
            Text(
                text = t(TrKey.LOADING_VALUES_PROGRESS_FMT, prog.valuesCurrent, prog.valuesTotal),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The lambda clamps out-of-range values, so 1.3 draws a full bar and -0.2 an empty one.
        if (prog.hasPercent) {
            DsLinearProgress(
                modifier = Modifier.fillMaxWidth(),
                progress = { prog.progress.coerceIn(0f, 1f) },
                trackColor = DS.progressTrackColor(isDark),
            )
        } else {
            // With no progress value, the bar runs indeterminate.
            DsLinearProgress(
                modifier = Modifier.fillMaxWidth(),
                trackColor = DS.progressTrackColor(isDark),
            )
        }
    }
}
