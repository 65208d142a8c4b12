/*
 * Draws a full-width card of fixed height, using the theme's surface and border colors, and
 * centers a muted, translated hint inside it for when there is no chart to show.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius

/**
 * The height defaults to 320dp, and callers can pass their own value.
 */
@Composable
fun SimpleChartPlaceholder(
    modifier: Modifier = Modifier,
    height: Dp = 320.dp,
) {
    // Reads the dark-theme flag once, so the background, border and text colors all follow the
    // same theme state.
    val isDark = LocalThemeIsDark.current.value
    // Background and border use the same card shape before padding is applied, so the 16dp inset
    // moves only the text and not the outline.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Centering the text as well as the box keeps a hint that wraps onto several lines
        // centered.
        Text(
            text = t(TrKey.SIMPLE_CHART_EMPTY_HINT),
            color = DS.textMuted(isDark),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
