/*
 * Draws a tooltip bubble: a card-shaped surface with a 6 dp drop shadow, filled for light or dark
 * mode, holding one small label whose width is capped.
 */
package com.garvimex.theme

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun HoverTooltipPopup(
    tooltip: String,
    isDark: Boolean,
    maxWidth: Dp,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = Radius.cardShape,
        color = DS.tooltipSurface(isDark),
        tonalElevation = 0.dp,
        shadowElevation = 6.dp
    ) {
        // Padding is applied before the width cap, so maxWidth limits only the text and the bubble
        // can be up to 20 dp wider.
        Text(
            text = tooltip,
            color = DS.tooltipText,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 7.dp)
                .widthIn(max = maxWidth)
        )
    }
}
