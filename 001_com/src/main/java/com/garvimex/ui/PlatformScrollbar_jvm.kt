/*
 * Exposes one overloaded PlatformVerticalScrollbar name that draws a desktop VerticalScrollbar
 * bound to either a plain ScrollState or a LazyListState.
 */
package com.garvimex.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun PlatformVerticalScrollbar(
    modifier: Modifier,
    scrollState: ScrollState,
) {
    // rememberScrollbarAdapter keeps one adapter per scroll state across recompositions.
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = modifier,
    )
}

@Composable
fun PlatformVerticalScrollbar(
    modifier: Modifier,
    lazyListState: LazyListState,
) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(lazyListState),
        modifier = modifier,
    )
}
