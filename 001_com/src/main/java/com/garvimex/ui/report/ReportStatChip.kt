/*
 * Renders a small rounded card with a muted label above a semi-bold value, and isDark picks the
 * dark or light theme colors. The card stretches to fill whatever width and height the caller's
 * modifier allows.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garvimex.theme.DS
import com.garvimex.theme.Radius

@Composable
internal fun ReportStatChip(
    label: String,
    value: String,
    isDark: Boolean,
    modifier: Modifier,
) {
    // The fill modifiers come before background so the rounded shape covers the whole slot.
    // Padding comes after background, so it insets the text inside the card instead of shrinking
    // the card.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(DS.container(isDark), Radius.cardShape)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Long labels stop at two lines and end with an ellipsis.
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The value wraps onto at most five lines and is clipped after that with no ellipsis. In
        // dark mode it uses plain white rather than a theme color.
        Text(
            value,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall,
            color = if (isDark) Color.White else DS.textPrimaryLight,
            fontWeight = FontWeight.SemiBold,
            maxLines = 5,
            overflow = TextOverflow.Clip,
            softWrap = true,
        )
    }
}
