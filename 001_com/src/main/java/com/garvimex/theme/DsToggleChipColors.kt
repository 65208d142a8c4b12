/*
 * Groups a toggle chip's fill, border, label and icon colors.
 */
package com.garvimex.theme

import androidx.compose.ui.graphics.Color

internal data class DsToggleChipColors(
    val fill: Color,
    val border: Color,
    val label: Color,
    val icon: Color,
)
