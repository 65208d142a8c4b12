package com.garvimex.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** Window/content background in the light theme, [DS.BgLight]. */
val backgroundLight: Color = DS.BgLight

/** Window/content background in the dark theme, [DS.BgDark]. */
val backgroundDark: Color = DS.BgDark

/**
 * Light theme color scheme on [DS] tokens: primary [DS.Blue600], white surface,
 * containers [DS.ContainerLight], text [DS.TextPrimaryLight] / [DS.TextMutedLight].
 */
fun dsLightColorScheme(): ColorScheme = lightColorScheme(
    primary = DS.Blue600,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF1D4ED8),
    secondary = Color(0xFF374151),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE5E7EB),
    onSecondaryContainer = Color(0xFF111827),
    background = backgroundLight,
    onBackground = Color(0xFF111827),
    surface = backgroundLight,
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFF6F7F9),
    onSurfaceVariant = Color(0xFF6B7280),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFFFFFFF),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFFFFFFF),
    surfaceContainerHighest = Color(0xFFF6F7F9),
    outline = Color(0xFFD1D5DB),
    outlineVariant = Color(0xFFE5E7EB),
    error = Color(0xFFDC2626),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF991B1B),
)

/**
 * Dark theme color scheme on [DS] tokens: primary [DS.Blue600], surface
 * [DS.SurfaceDark], containers [DS.ContainerDark], text [DS.TextPrimaryDark] / [DS.TextMutedDark].
 */
fun dsDarkColorScheme(): ColorScheme = darkColorScheme(
    primary = DS.Blue600,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1E3A5F),
    onPrimaryContainer = Color(0xFFDBEAFE),
    secondary = Color(0xFFD4D4D8),
    onSecondary = Color(0xFF18181B),
    secondaryContainer = Color(0xFF3F3F46),
    onSecondaryContainer = Color(0xFFFFFFFF),
    background = backgroundDark,
    onBackground = Color(0xFFFFFFFF),
    surface = backgroundDark,
    onSurface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFF27272A),
    onSurfaceVariant = Color(0xFF9CA3AF),
    surfaceContainerLowest = Color(0xFF18181B),
    surfaceContainerLow = Color(0xFF18181B),
    surfaceContainer = Color(0xFF27272A),
    surfaceContainerHigh = Color(0xFF27272A),
    surfaceContainerHighest = Color(0xFF3F3F46),
    outline = Color(0xFF52525B),
    outlineVariant = Color(0xFF3F3F46),
    error = Color(0xFFF87171),
    onError = Color(0xFF18181B),
    errorContainer = Color(0xFF450A0A),
    onErrorContainer = Color(0xFFFCA5A5),
)
