package com.garvimex.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Токены отступов, размеров и геометрии.
 * Значения в dp.
 */
object Dimens {
    // --- Отступы (spacing) ---
    val xs: Dp = 4.dp
    /**
     * Spacing grows in 4 dp steps from xs: sm = 2×xs, md = 4×xs, lg = 6×xs.
     */
    val sm: Dp = 8.dp
    /**
     * innerPadding and screenPadding repeat 16 dp as separate values, so changing md does not
     * change them.
     */
    val md: Dp = 16.dp
    val lg: Dp = 24.dp

    // --- Semantic padding ---
    /** Внутренний padding карточки/диалога */
    val cardPadding: Dp = 20.dp
    /** Внутренний padding секции, блока */
    val innerPadding: Dp = 16.dp
    /** Отступ экрана от края до контента */
    val screenPadding: Dp = 16.dp
    /** Вертикальный отступ между секциями, блоками */
    val sectionGap: Dp = 8.dp

    // --- Геометрия кнопок ---
    /** Минимальная высота «большой» кнопки */
    val buttonMinHeight: Dp = 40.dp

    /** Высота компактной кнопки */
    val buttonCompactHeight: Dp = 32.dp

    /** Единая высота AppHeader */
    val appHeaderHeight: Dp = 56.dp

    // --- SettingsRow ---
    /** Минимальная высота строки настройки */
    val settingsRowHeight: Dp = 44.dp

    /** Горизонтальный padding SettingsRow — плотнее общего [md] */
    val settingsRowPaddingH: Dp = 10.dp

    /** Компактная высота поля ввода без подписи. */
    val compactFieldHeight: Dp = 44.dp

    /** То же для полей с подписью — выше базовой. */
    val compactFieldHeightLabeled: Dp = 52.dp
}
