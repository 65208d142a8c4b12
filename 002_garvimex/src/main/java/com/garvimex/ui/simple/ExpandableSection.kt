/*
 * Renders a titled section whose body appears only while the caller's expanded flag is true. The
 * composable keeps no state of its own, so the caller owns the flag and must flip it in onToggle.
 * One header lambda is placed at the top of either a flat bordered column or an AppCard, and both
 * use the same card padding.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius
import com.garvimex.theme.dsRoundedHoverClickable

/**
 * Collapsible section with header toggle.
 * @param plainContent if true, render as a flat bordered container instead of an AppCard
 */
@Composable
fun ExpandableSection(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    plainContent: Boolean = false,
    content: @Composable () -> Unit
) {
    // Read once here so the header and the container take their colors from the same theme value.
    val isDark = LocalThemeIsDark.current.value

    // Built as a lambda so both branches show the same header; the 6.dp bottom gap is added only
    // when expanded, so a collapsed header leaves no empty space below it.
    val header: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .dsRoundedHoverClickable(isDark, onClick = onToggle)
                .padding(horizontal = 4.dp)
                .padding(bottom = if (expanded) 6.dp else 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // The whole row is clickable, and this label shows the action a click will take, not
            // the current state.
            Text(
                if (expanded) t(TrKey.SIMPLE_COLLAPSE) else t(TrKey.SIMPLE_EXPAND),
                color = DS.blue600,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    if (plainContent) {
        // Flat container with background and border instead of AppCard
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(DS.surface(isDark), Radius.cardShape)
                .border(1.dp, DS.border(isDark), Radius.cardShape)
                .padding(SimpleLayout.cardPadding)
        ) {
            header()
            // When collapsed, the content leaves composition, so any state it holds with remember
            // is lost until it is expanded again.
            if (expanded) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    content()
                }
            }
        }
    } else {
        // The caller's modifier applies only to the outer container, while header and body start
        // from a fresh Modifier.
        AppCard(isDark, modifier = modifier.fillMaxWidth(), padding = SimpleLayout.cardPadding) {
            header()
            if (expanded) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    content()
                }
            }
        }
    }
}
