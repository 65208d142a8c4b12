package com.garvimex.ui.simple

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

/** Layout constants for the simple screens. */
object SimpleLayout {
    val sectionSpacing = 8.dp
    val outerPaddingH = 12.dp
    val outerPaddingV = 8.dp
    val cardPadding = 12.dp
    val actionButtonMaxWidth = 300.dp

    /**
     * 42% of the available height, held within 320–520 dp. For example, 1000 dp gives 420 dp and
     * 600 dp gives 320 dp.
     */
    fun chartPreviewHeight(availableHeight: Dp): Dp =
        (availableHeight * 0.42f).coerceIn(320.dp, 520.dp)
}

/**
 * Simple mode's main action button: as wide as the column, but not wider than
 * [SimpleLayout.actionButtonMaxWidth].
 */
fun Modifier.simpleActionButton(): Modifier =
    widthIn(max = SimpleLayout.actionButtonMaxWidth).fillMaxWidth()
