/*
 * Composable pieces for a data screen. Two of them are placeholder states, each with a localized
 * message and a load button that calls back to the caller. One is a sortable table header cell.
 * The rest are chips and rows that show labelled values. Every color comes from the `DS` helpers
 * keyed by `isDark`, and all placeholder text comes from `t(TrKey...)`. The only state held here
 * is each header cell's remembered hover source; sorting itself is owned by the caller through
 * `sortDirection` and `onClick`.
 */
package com.garvimex.ui.data

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Fills only the width, not the height, so it sits wherever the caller's layout places it. The
 * caller's `modifier` is extended rather than replaced, and `onLoadSessions` goes straight to the
 * button with no wrapping.
 */
@Composable
internal fun DataNotLoadedPlaceholder(
    isDark: Boolean,
    onLoadSessions: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = t(TrKey.DATA_NOT_LOADED_TITLE),
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = t(TrKey.DATA_NOT_LOADED_TABLE_HINT),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodySmall
            )
            PrimaryButton(text = t(TrKey.DATA_LOAD_SESSIONS), onClick = onLoadSessions)
        }
    }
}

/**
 * Unlike `DataNotLoadedPlaceholder`, this fills all available space to center its card and takes
 * no modifier, so callers cannot size or offset it.
 */
@Composable
internal fun EmptyDataCard(isDark: Boolean, onLoad: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppCard(isDark = isDark) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = t(TrKey.DATA_EMPTY_TITLE),
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(text = t(TrKey.DATA_EMPTY_HINT), color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
                PrimaryButton(text = t(TrKey.DATA_EMPTY_LOAD), onClick = onLoad)
            }
        }
    }
}

/**
 * Must be called inside a `Row`, because `weight` divides the row's width among sibling cells. A
 * null `sortDirection` means the column is not sorted. A value of 1 shows one indicator glyph, and
 * any other non-null value shows the other. A null `onClick` makes the cell static, with no
 * background, border, hover or padding. For example, `sortDirection = -1` with a click handler
 * gives a background at alpha 0.16, a border at 0.35 and the second glyph, whether or not the cell
 * is hovered.
 */
@Composable
internal fun RowScope.DataTableHeaderCell(
    text: String,
    weight: Float,
    color: Color = Color.White,
    sortDirection: Int? = null,
    onClick: (() -> Unit)? = null
) {
    // `remember` keeps one interaction source per cell across recompositions; a new one each time
    // would drop the hover state.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val isSortable = onClick != null
    val isActiveSort = sortDirection != null
    // The active sort is checked first, so hovering a sorted column never lowers its highlight
    // from 0.16 to 0.10.
    val bg =
        when {
            isActiveSort -> Color.White.copy(alpha = 0.16f)
            hovered && isSortable -> Color.White.copy(alpha = 0.10f)
            else -> Color.Transparent
        }
    val borderColor =
        when {
            isActiveSort -> Color.White.copy(alpha = 0.35f)
            hovered && isSortable -> Color.White.copy(alpha = 0.24f)
            else -> Color.Transparent
        }
    Row(
        modifier = Modifier
            .weight(weight)
            .then(
                if (onClick == null) {
                    Modifier
                } else {
                    // Clipping comes first so the click ripple stays inside the chip shape.
                    // Padding comes last, so the padded area is inside the border and still
                    // clickable.
                    Modifier
                        .clip(Radius.chipShape)
                        .background(bg, Radius.chipShape)
                        .border(1.dp, borderColor, Radius.chipShape)
                        .hoverable(interaction)
                        .clickable(onClick = onClick)
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                }
            ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `fill = false` lets a long label shrink and ellipsize, which keeps the sort indicator
        // visible. A short label is not stretched, so the indicator stays right next to it.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
        if (isActiveSort) {
            val indicatorText = if (sortDirection == 1) "\u25B4" else "\u25BE"
            Box(
                modifier = Modifier
                    .background(Color.White.copy(alpha = 0.22f), Radius.microShape)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = indicatorText,
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Label and value are joined as "label: value" in a single `Text` with no line limit, so a long
 * value wraps rather than being cut off. The icon has no content description, so it is treated as
 * decorative.
 */
@Composable
internal fun DataMetaChip(
    icon: DrawableResource,
    label: String,
    value: String,
    isDark: Boolean
) {
    val bg = DS.metaChipBg(isDark)
    Row(
        modifier = Modifier
            .background(bg, Radius.chipShape)
            .border(1.dp, DS.border(isDark), Radius.chipShape)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = DS.textMuted(isDark)
        )
        Text(
            text = "$label: $value",
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * The label has a 72dp minimum width, so values in stacked rows with short labels line up in one
 * column. The value takes the remaining width and is cut with an ellipsis after two lines.
 */
@Composable
internal fun DataMetaInfoRow(
    icon: DrawableResource,
    label: String,
    value: String,
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = DS.textMuted(isDark)
        )
        Text(
            text = label,
            modifier = Modifier.widthIn(min = 72.dp),
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Uses the same background, border and padding as `DataMetaChip`, but with no icon and no label
 * prefix. The text is shown exactly as given and may wrap.
 */
@Composable
internal fun DataMonoInfoChip(
    text: String,
    isDark: Boolean
) {
    Row(
        modifier = Modifier
            .background(DS.metaChipBg(isDark), Radius.chipShape)
            .border(1.dp, DS.border(isDark), Radius.chipShape)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
