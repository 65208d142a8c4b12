/*
 * Shows a status banner for the auto-save flow run by ConnectAutoSaveController, recomposing from
 * its uiState flow. The phase picks a feedback tone, which sets the background, border and text
 * colours. While work is busy, the banner adds a spinner and a progress bar. Once a run directory
 * is known and work has stopped, it offers an open-folder action. Dismissal is handed back to the
 * controller.
 */
package com.garvimex.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.openDirectory
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsLinearProgress
import com.garvimex.theme.FeedbackMessageTone
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius
import com.garvimex.theme.feedbackMessageBannerColors
import com.garvimex.theme.feedbackMessageTextColor

@Composable
fun ConnectAutoSaveBanner(modifier: Modifier = Modifier) {
    // Every new uiState emission recomposes the banner, so all visibility and content decisions
    // below are made again from the latest snapshot.
    val state by ConnectAutoSaveController.uiState.collectAsState()
    // Returning early emits nothing at all, so the caller's modifier padding and spacing also
    // disappear while the banner is hidden.
    if (state.phase == ConnectAutoSavePhase.Idle || state.phase == ConnectAutoSavePhase.Skipped || state.title.isBlank()) return

    val isDark = LocalThemeIsDark.current.value
    // Any phase other than the three listed, including in-progress ones, falls back to the Neutral
    // tone.
    val tone = when (state.phase) {
        ConnectAutoSavePhase.Succeeded -> FeedbackMessageTone.Success
        ConnectAutoSavePhase.Partial -> FeedbackMessageTone.Warning
        ConnectAutoSavePhase.Failed -> FeedbackMessageTone.Error
        else -> FeedbackMessageTone.Neutral
    }
    // The pair is the background and an accent colour; the accent is used only for the border, at
    // 35% alpha.
    val (bg, accent) = feedbackMessageBannerColors(tone, isDark)
    val textColor = feedbackMessageTextColor(tone, isDark)
    val shape = Radius.cardShape

    // Determinate progress only when the step counters are known; kept slightly above zero so it stays visible.
    val progressFraction = when {
        // For example, step 3 of 4 gives 0.75. Step 1 of 40 gives 0.025, which is raised to 0.05.
        // A step index above the total, such as 5 of 4, is capped at 1.
        state.stepTotal > 0 && state.stepIndex > 0 -> (state.stepIndex.toFloat() / state.stepTotal).coerceIn(0.05f, 1f)
        else -> null
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp)
            .background(bg, shape)
            .border(1.dp, accent.copy(alpha = 0.35f), shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner appears only while busy, so finished phases show just the text and
            // buttons.
            if (state.busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = DS.blue600,
                )
            }
            // Weight 1 lets the text column take all width left over, keeping the buttons pinned
            // to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = state.title,
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank detail is skipped entirely rather than leaving an empty line.
                if (state.detail.isNotBlank()) {
                    Text(
                        text = state.detail,
                        color = textColor.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The open-folder button needs both a non-null run directory and a finished (not busy)
            // state.
            state.runDirPath?.let { path ->
                if (!state.busy) {
                    TextButton(onClick = { openDirectory(path) }, content = openFolderButtonContent)
                }
            }
            // The banner keeps no visibility state of its own, so it hides only when the
            // controller emits a state that fails the check above.
            TextButton(onClick = { ConnectAutoSaveController.dismissBanner() }) {
                Text(t(TrKey.CONNECT_AUTOSAVE_DISMISS), color = DS.textMuted(isDark))
            }
        }
        // When busy with known counters, the bar is determinate; when busy without them, it falls
        // to the indeterminate bar below; when not busy, no bar is shown.
        if (state.busy && progressFraction != null) {
            DsLinearProgress(
                progress = { progressFraction },
                modifier = Modifier.fillMaxWidth(),
                trackColor = DS.blue600.copy(alpha = 0.15f),
            )
        } else if (state.busy) {
            DsLinearProgress(
                modifier = Modifier.fillMaxWidth(),
                trackColor = DS.blue600.copy(alpha = 0.15f),
            )
        }
    }
}
