/*
 * Shows hover tooltips for small controls. A private box watches pointer Enter and Exit events on
 * its content and remembers the content's measured height. While the pointer is over the content,
 * it opens a non-focusable popup just below it, holding the styled tooltip surface. The info icon
 * and the option chip are thin wrappers that pass their content and tooltip text into that box.
 */
package com.garvimex.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_info
import org.jetbrains.compose.resources.painterResource

@Composable
fun HoverTooltipPopup(
    tooltip: String,
    isDark: Boolean,
    maxWidth: Dp,
    modifier: Modifier = Modifier
) {
    // Builds a card-shaped surface with a drop shadow and no tonal tint. The text inside is padded
    // and wraps once it reaches maxWidth.
    Surface(
        modifier = modifier,
        shape = Radius.cardShape,
        color = DS.tooltipSurface(isDark),
        tonalElevation = 0.dp,
        shadowElevation = 6.dp
    ) {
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

/** Tooltip text width of [HoverInfoIcon] and [HoverTooltipSplitOptionButton]. */
private val HoverTooltipMaxWidth = 280.dp

/**
 * Shows [HoverTooltipPopup] with [tooltip] under [content] while the pointer is over it.
 * A blank tooltip is not shown.
 */
@Composable
private fun HoverTooltipBox(
    tooltip: String,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Both values are Compose state. A change in hover or in measured height recomposes the box,
    // which shows, hides or moves the popup.
    var hovered by remember { mutableStateOf(false) }
    // This stays 0 until the first measurement. A popup shown before then would sit only the gap
    // below the box's top edge.
    var anchorHeight by remember { mutableIntStateOf(0) }
    Box(
        modifier = modifier
            .onSizeChanged { anchorHeight = it.height }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // Enter and Exit reach this box too when a child (a clickable chip) takes
                        // the event, so the tooltip follows the pointer over the whole content.
                        when (awaitPointerEvent().type) {
                            PointerEventType.Enter -> hovered = true
                            PointerEventType.Exit -> hovered = false
                        }
                    }
                }
            },
    ) {
        content()
        if (hovered && tooltip.isNotBlank()) {
            // This is the gap between the content and the popup. At density 2 it is 12 px, so
            // content 40 px tall puts the popup's top at y = 52 from the box's top-left corner.
            val gapPx = with(LocalDensity.current) { 6.dp.roundToPx() }
            // Not focusable, so the popup never takes focus or keys from the screen beneath.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, anchorHeight + gapPx),
                properties = PopupProperties(focusable = false),
            ) {
                HoverTooltipPopup(tooltip = tooltip, isDark = isDark, maxWidth = HoverTooltipMaxWidth)
            }
        }
    }
}

/** The "i" icon; on hover it shows [text]. */
@Composable
fun HoverInfoIcon(
    text: String,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    HoverTooltipBox(tooltip = text, isDark = isDark, modifier = modifier) {
        // This is a 16 dp icon with no content description, so screen readers get no label from
        // it.
        Icon(
            painter = painterResource(Res.drawable.ic_info),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = DS.textMuted(isDark),
        )
    }
}

/** Option chip ([SettingsToggleChip]); on hover it shows [hoverTitle]. */
@Composable
fun HoverTooltipSplitOptionButton(
    text: String,
    selected: Boolean,
    hoverTitle: String,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    HoverTooltipBox(tooltip = hoverTitle, isDark = isDark, modifier = modifier) {
        // The box wraps the whole chip, so the tooltip appears whether or not the chip is
        // selected. Clicks still reach onClick.
        SettingsToggleChip(text = text, selected = selected, onClick = onClick, isDark = isDark)
    }
}
