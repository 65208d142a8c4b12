package com.garvimex.theme

import androidx.compose.ui.unit.Dp

/** Spacing scale: the same values as in [Dimens]. */
object Spacing {
    val sm: Dp get() = Dimens.sm
    val md: Dp get() = Dimens.md
}
