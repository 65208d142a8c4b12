/*
 * Renders one feedback row for a message. The text is first cleaned of status glyphs, and the
 * tone, which by default is inferred from the message, selects the background, the foreground tint
 * and the leading icon. A close icon is added only when a dismiss callback is given. If nothing is
 * left after cleaning, no row is drawn.
 */
package com.garvimex.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import norvonix.common.generated.resources.ic_check
import norvonix.common.generated.resources.ic_close
import norvonix.common.generated.resources.ic_info

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

// Strips status glyphs from the message and collapses repeated whitespace.
fun feedbackMessageDisplayText(message: String): String =
    message
        .replace("✓", "")
        .replace("✔", "")
        .replace("✕", "")
        .replace("×", "")
        .replace("×", "")
        .trim()
        .replace(Regex("\\s{2,}"), " ")

/**
 * Error and Warning share the triangle icon. A new tone needs its own branch here, because this
 * when is used as a value.
 */
fun feedbackMessageLeadingIcon(
    tone: FeedbackMessageTone,
): DrawableResource =
    when (tone) {
        FeedbackMessageTone.Success -> Res.drawable.ic_check
        FeedbackMessageTone.Error, FeedbackMessageTone.Warning -> Res.drawable.ic_alert_triangle
        FeedbackMessageTone.Neutral -> Res.drawable.ic_info
    }

@Composable
fun DsFeedbackBanner(
    message: String,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    tone: FeedbackMessageTone = feedbackMessageTone(message),
    onDismiss: (() -> Unit)? = null,
) {
    // Only the first banner color, the background, is used here. The second one is discarded.
    val (bg, _) = feedbackMessageBannerColors(tone, isDark)
    // This single color tints both the leading icon and the text, so they always match.
    val fg = feedbackMessageTextColor(tone, isDark)
    val text = feedbackMessageDisplayText(message)
    // The check runs on the cleaned text. For example, "✓ " becomes "" after glyph removal and
    // trim, so the banner is skipped. "Saved ✓ all" becomes "Saved all".
    if (text.isEmpty()) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bg, Radius.chipShape)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(feedbackMessageLeadingIcon(tone)),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = fg,
        )
        // weight(1f) lets the text take the free width, which pushes the optional close icon to
        // the row's end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = fg,
            style = MaterialTheme.typography.labelSmall,
        )
        if (onDismiss != null) {
            // The close icon uses the muted text color rather than the tone color. Tapping it
            // calls onDismiss.
            Icon(
                painter = painterResource(Res.drawable.ic_close),
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .clickable(onClick = onDismiss),
                tint = DS.textMuted(isDark),
            )
        }
    }
}
