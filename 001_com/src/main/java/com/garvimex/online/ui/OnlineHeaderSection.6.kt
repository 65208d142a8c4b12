/*
 * Renders a toolbar toggle chip that shows or hides a filter popup; the caller owns the open flag
 * and is told of every change through onOnlineFilterOpenChange. On each layout pass the chip
 * writes a vertical offset into a caller-supplied MutableIntState, and the popup reads that offset
 * so it appears beneath the chip. The popup's content comes from the caller and receives the
 * compactToolbar flag.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.compose.resources.painterResource
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DsToolbarToggleChip
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_settings
import kotlin.comparisons.minOf

/**
 * Settings chip of the online header. Toggles the filter popup, which opens
 * just below the chip.
 */
@Composable
private fun settingsChipBox(
    filterDensity: Density,
    onlineFilterOpen: Boolean,
    onOnlineFilterOpenChange: (Boolean) -> Unit,
    isDark: Boolean,
    onlineFilterMenuYState: MutableIntState,
    headerMaxWidth: Dp,
    filterMenuContent: @Composable (Boolean) -> Unit,
    compactToolbar: Boolean,
) {
    // Delegating to the caller's state keeps the offset across recompositions, and each write
    // recomposes the Popup offset that reads it.
    var onlineFilterMenuY by onlineFilterMenuYState
    // The Box is the popup's anchor: Popup is placed relative to this parent, so TopStart plus the
    // y offset lines its left edge up with the chip.
    Box {
        DsToolbarToggleChip(
            selected = onlineFilterOpen,
            onClick = { onOnlineFilterOpenChange(!onlineFilterOpen) },
            isDark = isDark,
            modifier =
                Modifier.onGloballyPositioned { coords ->
                    // Menu starts 4dp below the chip's bottom edge
                    onlineFilterMenuY = coords.size.height + with(filterDensity) { 4.dp.roundToPx() }
                },
            icon = painterResource(Res.drawable.ic_nav_settings),
            iconDescription = t(TrKey.NAV_SETTINGS),
            a11yLabel = t(TrKey.ONLINE_FILTER_A11Y),
        )
        // The Popup is composed only while open, so closing removes it entirely.
        if (onlineFilterOpen) {
            // Being focusable lets the popup take focus; dismissal reports false to the caller
            // instead of hiding locally.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, onlineFilterMenuY),
                onDismissRequest = { onOnlineFilterOpenChange(false) },
                properties = PopupProperties(focusable = true),
            ) {
                // The cap is the smaller of 440dp and headerMaxWidth: a 360dp header gives 360dp,
                // a 600dp header gives 440dp.
                Column(
                    modifier = Modifier.widthIn(max = minOf(440.dp, headerMaxWidth)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    filterMenuContent(compactToolbar)
                }
            }
        }
    }
}
