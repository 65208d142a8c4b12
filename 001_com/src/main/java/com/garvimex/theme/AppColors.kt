package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/** Набор цветов панели для компонентов, которым цвета передаются одним параметром. */
data class AppColors(
    val textPrimary: Color,
    val textSub: Color,
    val textMuted: Color,
    val surfaceElev: Color,
    val border: Color,
)
