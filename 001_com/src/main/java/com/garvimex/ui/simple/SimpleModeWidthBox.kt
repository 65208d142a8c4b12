package com.garvimex.ui.simple

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Максимальная ширина колонки Simple-режима: рабочая область ([wide]) и узкие полосы. */
private val SimpleModeWideMaxWidth = 1200.dp
private val SimpleModeNarrowMaxWidth = 960.dp

/**
 * Контейнер Simple-режима: содержимое по центру окна, не шире [SimpleModeWideMaxWidth]
 * (или [SimpleModeNarrowMaxWidth] при `wide = false`), на широком мониторе не растягивается.
 */
@Composable
fun SimpleModeWidthBox(
    modifier: Modifier = Modifier,
    wide: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // Минимальные ограничения родителя передаются содержимому: оно занимает всю ширину окна до
    // предела и всю высоту, если её задал modifier.
    Box(modifier, contentAlignment = Alignment.TopCenter, propagateMinConstraints = true) {
        Box(
            Modifier.widthIn(max = if (wide) SimpleModeWideMaxWidth else SimpleModeNarrowMaxWidth),
            contentAlignment = Alignment.TopStart,
            content = content,
        )
    }
}
