package com.garvimex.theme

import androidx.compose.ui.unit.Dp

/** Шкала отступов — те же значения, что в [Dimens]. */
object Spacing {
    val sm: Dp get() = Dimens.sm
    val md: Dp get() = Dimens.md
}
