/*
 * Renders a section heading for the simple UI as semibold titleSmall text, coloured by
 * DS.textPrimary according to the current dark-mode flag.
 */
package com.garvimex.ui.simple

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark

@Composable
internal fun SimpleSectionTitle(title: String, modifier: Modifier = Modifier) {
    // The composition local holds a State, and the by delegate reads its current value.
    val isDark by LocalThemeIsDark.current
    Text(
        text = title,
        modifier = modifier,
        color = DS.textPrimary(isDark),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
}
