package com.garvimex.ui.simple

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Max width of the Simple mode column: work area ([wide]) and narrow strips. */
private val SimpleModeWideMaxWidth = 1200.dp
private val SimpleModeNarrowMaxWidth = 960.dp

/**
 * Simple mode container: content centered in the window, no wider than [SimpleModeWideMaxWidth]
 * (or [SimpleModeNarrowMaxWidth] with `wide = false`); it does not stretch on a wide monitor.
 */
@Composable
fun SimpleModeWidthBox(
    modifier: Modifier = Modifier,
    wide: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // The parent's min constraints pass to the content: it takes the full window width up to
    // the limit and the full height if the modifier sets it.
    Box(modifier, contentAlignment = Alignment.TopCenter, propagateMinConstraints = true) {
        Box(
            Modifier.wrapContentWidth()
                .widthIn(max = if (wide) SimpleModeWideMaxWidth else SimpleModeNarrowMaxWidth)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
            content = content,
        )
    }
}
