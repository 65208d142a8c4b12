/*
 * Renders a section heading as semibold titleSmall text, coloured by DS.textPrimary for the
 * current light or dark theme.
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

// ─── Section title ────────────────────────────────────────────────────────────

@Composable
fun SimpleSectionTitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    // The theme flag is read by delegation, so the text colour follows a theme switch when that
    // value changes.
    val isDark by LocalThemeIsDark.current
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = DS.textPrimary(isDark),
        modifier = modifier,
    )
}
