/*
 * Declares a composable that takes a modifier but emits no UI.
 */
package com.garvimex.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SimpleLiveOnlineControls(
    modifier: Modifier = Modifier,
) = Unit
