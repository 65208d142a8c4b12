/*
 * Renders a compact status banner for mass configuration writes from the state in
 * MassConfigWriteController.uiState, which collectAsState reads so the banner recomposes on each
 * new value. It hides itself in the Idle phase, or when nothing is active and no banner text is
 * left. Otherwise it maps the phase to a feedback tone that sets the colors, and shows a one-line
 * title. Under the title goes an optional line with the session's success and target counts plus
 * the current detail. A spinner is shown only while the write is active.
 */
package com.garvimex.device.masswrite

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.theme.DS
import com.garvimex.theme.FeedbackMessageTone
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius
import com.garvimex.theme.feedbackMessageBannerColors
import com.garvimex.theme.feedbackMessageTextColor

/** Компактная строка состояния массовой записи. */
@Composable
fun MassConfigWriteBanner(modifier: Modifier = Modifier) {
    val ui by MassConfigWriteController.uiState.collectAsState()
    // Both early returns must pass: an inactive write with leftover text still shows, but the Idle
    // phase hides the banner even when text remains.
    if (!ui.isActive && ui.bannerText.isBlank()) return
    if (ui.phase == MassConfigWritePhase.Idle) return
    val dark = LocalThemeIsDark.current.value

    // Done maps to success, Failed and AwaitingDecision to error, and Paused and WaitingAttach to
    // warning. Any other phase stays neutral.
    val tone =
        when (ui.phase) {
            MassConfigWritePhase.Done -> FeedbackMessageTone.Success
            MassConfigWritePhase.Failed, MassConfigWritePhase.AwaitingDecision ->
                FeedbackMessageTone.Error
            MassConfigWritePhase.Paused, MassConfigWritePhase.WaitingAttach ->
                FeedbackMessageTone.Warning
            else -> FeedbackMessageTone.Neutral
        }
    // The accent color is used only for the border, at 35% alpha.
    val (bg, accent) = feedbackMessageBannerColors(tone, dark)
    val textColor = feedbackMessageTextColor(tone, dark)

    // A blank banner text falls back to the translated default title.
    val title = ui.bannerText.ifBlank { t(TrKey.MASS_CONFIG_BANNER) }
    // Without a session this is empty. With one, counts such as 3 and 10 are passed as the strings
    // "3" and "10" into the format key.
    val progress =
        ui.session?.let {
            t(
                TrKey.MASS_CONFIG_PROGRESS_FMT,
                it.successCount.toString(),
                it.targetCount.toString(),
            )
        }.orEmpty()

    // The padding before background leaves an outer margin. The padding after border insets the
    // content inside the card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp)
            .background(bg, Radius.cardShape)
            .border(1.dp, accent.copy(alpha = 0.35f), Radius.cardShape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (ui.isActive) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = DS.blue600,
                    strokeWidth = 2.dp,
                )
            }
            // weight(1f) gives the text column the width left beside the spinner, so long text
            // ends in an ellipsis instead of overflowing.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    title,
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank parts are dropped so the separator only appears between two non-empty
                // values. With no session and detail "X", the line is just "X".
                val detailLine =
                    listOf(progress, ui.currentDetail)
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                // The second row is omitted when there is neither progress nor detail.
                if (detailLine.isNotBlank()) {
                    Text(
                        detailLine,
                        color = textColor.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
