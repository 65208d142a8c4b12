package com.garvimex.ui.data

import androidx.compose.ui.graphics.Color

/**
 * Channel range row shown as a chip.
 */
internal data class ChannelRangeChipData(
    val name: String,
    val rangeText: String,
    val accent: Color,
)
