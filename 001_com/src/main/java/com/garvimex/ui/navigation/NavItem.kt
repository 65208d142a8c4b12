/*
 * Renders sidebar navigation entries as clickable Compose surfaces, each with two layouts: an
 * expanded row with the icon and a label, and a collapsed form with the icon alone, centered in a
 * fixed 40dp-high box. BugReportNavItem is a fixed entry for the bug report action that always has
 * a transparent background and the theme's subdued text color. NavItem draws one Screen, fills it
 * when selected and can mark it with an amber attention dot. Both choose the layout from collapsed
 * and return early after the collapsed branch, so each call emits exactly one surface.
 */
package com.garvimex.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.Screen
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import org.jetbrains.compose.resources.painterResource

@Composable
fun BugReportNavItem(
    isDark: Boolean,
    collapsed: Boolean,
    onClick: () -> Unit,
) {
    // The color depends only on the theme, so this entry has no selected state.
    val textColor = DS.textSub(isDark)
    val icon = painterResource(Res.drawable.ic_alert_triangle)

    if (collapsed) {
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).height(40.dp),
            shape = Radius.cardShape,
            color = Color.Transparent,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The translated title is the icon's content description, which matters here
                // because the collapsed form shows no text.
                Icon(icon, t(TrKey.NAV_BUG_REPORT), Modifier.size(20.dp), tint = textColor)
            }
        }
        // Returning here stops the expanded surface below from also being emitted.
        return
    }

    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        shape = Radius.cardShape,
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, t(TrKey.NAV_BUG_REPORT), Modifier.size(20.dp), tint = textColor)
            Text(
                text = t(TrKey.NAV_BUG_REPORT),
                color = textColor,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
fun NavItem(
    screen: Screen,
    isSelected: Boolean,
    isDark: Boolean,
    collapsed: Boolean,
    showAttentionDot: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selected items get a solid blue fill. Unselected ones stay transparent, so the sidebar shows
    // through.
    val bg = if (isSelected) DS.blue600 else Color.Transparent
    // On the blue fill the tint is white. Otherwise a muted color is picked by theme, and the same
    // value tints both the icon and the label.
    val textStd = if (isSelected) Color.White else if (isDark) DS.textMutedDark else DS.textSubLight
    val icon = painterResource(screen.iconRes)
    val attentionColor = DS.warningAmber

    if (collapsed) {
        Surface(
            onClick = onClick,
            modifier = modifier.fillMaxWidth().padding(vertical = 2.dp).height(40.dp),
            shape = Radius.cardShape,
            color = bg,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, t(screen.titleKey), Modifier.size(20.dp), tint = textStd)
                if (showAttentionDot) {
                    // In the collapsed form the dot overlays the icon box at its top-end corner.
                    // It is a 7dp circle inset 6dp from the top and 8dp from the end.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 6.dp, end = 8.dp)
                            .size(7.dp)
                            .background(attentionColor, CircleShape),
                    )
                }
            }
        }
        return
    }

    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().padding(vertical = 2.dp),
        shape = Radius.cardShape,
        color = bg,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, t(screen.titleKey), Modifier.size(20.dp), tint = textStd)
            Text(
                text = t(screen.titleKey),
                color = textStd,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // In the expanded row the dot is an 8dp circle after the label. Because the label has
            // weight 1f, the dot sits at the row's right edge.
            if (showAttentionDot) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(attentionColor, CircleShape),
                )
            }
        }
    }
}
