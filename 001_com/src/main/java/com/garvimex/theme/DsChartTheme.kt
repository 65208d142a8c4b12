package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/**
 * Цвета холста графика (фон области построения, сетка, оси, курсор, границы сессий).
 * Палитра та же, что у [DS]: gray/zinc для нейтральных линий, blue — курсор, amber — границы.
 */
object DsChartTheme {
    /** Фон области построения — цвет поверхности ([DS.SurfaceLight] / [DS.SurfaceDark]). */
    fun plotFill(isDark: Boolean): Color = if (isDark) Color(0xFF18181B) else Color(0xFFFFFFFF)

    /** Второстепенная сетка: zinc-800 / gray-200. */
    fun gridMinor(isDark: Boolean): Color = if (isDark) Color(0xFF27272A) else Color(0xFFE5E7EB)

    /** Рамка и оси области построения: zinc-600 / gray-400. */
    fun axisHeavy(isDark: Boolean): Color = if (isDark) Color(0xFF52525B) else Color(0xFF9CA3AF)

    /** Подписи делений осей: zinc-400 / gray-500. */
    fun axisTick(isDark: Boolean): Color = if (isDark) Color(0xFFA1A1AA) else Color(0xFF6B7280)

    /** Метка времени курсора: blue-400 / blue-700. */
    fun cursorTime(isDark: Boolean): Color = if (isDark) Color(0xFF60A5FA) else Color(0xFF1D4ED8)

    /** Пунктир границы между сессиями: amber-400 / amber-600. */
    fun sessionBoundary(isDark: Boolean): Color = if (isDark) Color(0xFFFBBF24) else Color(0xFFD97706)
}
