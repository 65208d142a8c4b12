/*
 * Holds the shared style values read by both menu wrappers, so that the two variants look the
 * same. The colour functions take isDark and pick between the DS light and dark tokens, while
 * sizes, offsets and paddings are fixed constants.
 */
package com.garvimex.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/** DropdownMenu / ExposedDropdownMenu — общие defaults для консистентного вида. */
object DsMenuDefaults {
    fun shape(): Shape = Radius.cardShape

    fun containerColor(isDark: Boolean): Color =
        if (isDark) DS.surfaceDark else DS.surfaceLight

    /**
     * The border is 1dp wide. The dark token is drawn at 0.9 alpha and the light token at 0.65,
     * which is about two-thirds strength.
     */
    fun border(isDark: Boolean): BorderStroke {
        return BorderStroke(
            width = 1.dp,
            color = (if (isDark) DS.borderDark else DS.borderLight)
                .copy(alpha = if (isDark) 0.9f else 0.65f),
        )
    }

    /**
     * Moves the menu 6dp down from its anchor without any horizontal shift.
     */
    val offset: DpOffset = DpOffset(0.dp, 6.dp)

    /**
     * Both elevations are zero by default, so the border alone separates the menu from the page.
     * Callers of DsDropdownMenu can pass softShadowElevation instead.
     */
    val shadowElevation: Dp = 0.dp
    val softShadowElevation: Dp = 8.dp

    val tonalElevation: Dp = 0.dp

    val contentPadding: PaddingValues = PaddingValues(6.dp)

    val itemPadding: PaddingValues = PaddingValues(
        horizontal = 12.dp,
        vertical = 10.dp,
    )

    /** Фон пункта меню при наведении. */
    fun itemHoverBg(isDark: Boolean): Color =
        if (isDark) DS.containerDark.copy(alpha = 0.85f) else Color(0xFFF2F2F2)
}
