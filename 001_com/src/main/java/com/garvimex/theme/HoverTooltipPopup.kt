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
    // Zero tonal elevation keeps the tooltip color untinted, so only the shadow shows depth.
    Surface(
        modifier = modifier,
        shape = Radius.cardShape,
        color = DS.tooltipSurface(isDark),
        tonalElevation = 0.dp,
        shadowElevation = 6.dp
    ) {
        // Padding sits outside widthIn, so the bubble can reach maxWidth plus 20dp; a maxWidth of
        // 200dp gives a 220dp bubble.
        Text(
            text = tooltip,
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 7.dp)
                .widthIn(max = maxWidth),
            style = MaterialTheme.typography.labelSmall,
            color = DS.tooltipText
        )
    }
}
