package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/** Panel color set for components that take colors as one parameter. */
data class AppColors(
    val textPrimary: Color,
    val textSub: Color,
    val textMuted: Color,
    val surfaceElev: Color,
    val border: Color,
)
