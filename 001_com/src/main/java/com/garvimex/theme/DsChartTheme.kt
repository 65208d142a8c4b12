package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/**
 * Chart canvas colors (plot area background, grid, axes, cursor, session borders).
 * Same palette as [DS]: gray/zinc for neutral lines, blue for the cursor, amber for borders.
 */
object DsChartTheme {
    /** Plot area background, the surface color ([DS.SurfaceLight] / [DS.SurfaceDark]). */
    fun plotFill(isDark: Boolean): Color = if (isDark) DS.SurfaceDark else DS.SurfaceLight

    /** Minor grid: zinc-800 / gray-200. */
    fun gridMinor(isDark: Boolean): Color = if (isDark) Color(0xFF27272A) else Color(0xFFE5E7EB)

    /** Border and axes of the plot area: zinc-600 / gray-400. */
    fun axisHeavy(isDark: Boolean): Color = if (isDark) Color(0xFF52525B) else Color(0xFF9CA3AF)

    /** Axis tick labels: zinc-400 / gray-500. */
    fun axisTick(isDark: Boolean): Color = if (isDark) Color(0xFFA1A1AA) else Color(0xFF6B7280)

    /** Cursor time label: blue-400 / blue-700. */
    fun cursorTime(isDark: Boolean): Color = if (isDark) Color(0xFF60A5FA) else Color(0xFF1D4ED8)

    /** Dashed border between sessions: amber-400 / amber-600. */
    fun sessionBoundary(isDark: Boolean): Color = if (isDark) Color(0xFFFBBF24) else Color(0xFFD97706)
}
