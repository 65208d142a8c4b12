/*
 * Draws a titled card whose body shows or hides at the caller's command: the header row calls
 * onToggle, and the body is composed only while expanded is true. The expanded state is not held
 * here, so onToggle must change it for anything to happen. One header lambda serves both card
 * styles, and plainContent picks which one wraps it.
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

@Composable
fun ExpandableSection(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    plainContent: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Read once and passed to every theme colour and the hover-clickable modifier, so all parts
    // switch between light and dark together.
    val isDark = LocalThemeIsDark.current.value
    // Kept as a lambda so both branches below draw the same row; the 6.dp bottom padding appears
    // only when expanded, to space the header from the body.
    val header: @Composable () -> Unit = {
        Row(
            Modifier
                .fillMaxWidth()
                .dsRoundedHoverClickable(isDark, onClick = onToggle)
                .padding(horizontal = 4.dp)
                .padding(bottom = if (expanded) 6.dp else 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The label follows the expanded argument, showing the collapse text when open and the
            // expand text when closed.
            Text(
                if (expanded) t(TrKey.SIMPLE_COLLAPSE) else t(TrKey.SIMPLE_EXPAND),
                color = DS.blue600,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    // When true, the surface background and 1.dp border are drawn here with the card shape;
    // otherwise AppCard wraps the content. Both use the same padding.
    if (plainContent) {
        Column(
            modifier
                .fillMaxWidth()
                .background(DS.surface(isDark), Radius.cardShape)
                .border(1.dp, DS.border(isDark), Radius.cardShape)
                .padding(SimpleLayout.cardPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            header()
            // When collapsed, content is not composed at all, so any state it remembers is lost
            // until it is shown again.
            if (expanded) Column(Modifier.fillMaxWidth()) { content() }
        }
    } else {
        AppCard(
            isDark,
            modifier.fillMaxWidth(),
            SimpleLayout.cardPadding,
        ) {
            header()
            if (expanded) Column(Modifier.fillMaxWidth()) { content() }
        }
    }
}
