package com.garvimex.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Пустой слот в упрощённом потоке: ничего не рисует.
 */
@Composable
fun SimpleLiveOnlineControls(modifier: Modifier = Modifier) {
    // intentionally empty
}
