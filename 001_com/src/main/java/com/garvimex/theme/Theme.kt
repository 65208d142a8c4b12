/*
 * Wraps app content in a Material theme whose dark or light colors come from a boolean that is
 * read from settings and shared with descendants as mutable state. Descendants that flip that
 * state switch the color scheme and re-invoke the theme callback. The provided density keeps the
 * platform density but multiplies its font scale by a user multiplier, so a change of the scale's
 * version recomposes the theme with new text sizes.
 */
package com.garvimex.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.garvimex.common.UiFontScalePrefs
import com.russhwolf.settings.Settings

private val LightColorScheme: ColorScheme = dsLightColorScheme()

private val DarkColorScheme: ColorScheme = dsDarkColorScheme()

/**
 * Used only where no provider exists: each such read gets a fresh dark state, unlike AppTheme,
 * which defaults to light.
 */
val LocalThemeIsDark: ProvidableCompositionLocal<MutableState<Boolean>> = compositionLocalOf { mutableStateOf(true) }

/**
 * The same local as [LocalThemeIsDark], for callers that spell it in lower case. The JVM name keeps
 * its getter apart from the getter of [LocalThemeIsDark].
 */
@get:JvmName("getLocalThemeIsDarkLc")
val localThemeIsDark: ProvidableCompositionLocal<MutableState<Boolean>> get() = LocalThemeIsDark

@Composable
fun AppTheme(
    onThemeChanged: @Composable (Boolean) -> Unit,
    content: @Composable () -> Unit
) {
    // A missing "theme" key reads as false, giving the light scheme.
    val storedIsDark = Settings().getBoolean("theme", false)
    // Keyed on the stored value, so a toggle made by descendants survives recomposition until the
    // stored value itself changes.
    val isDarkState = remember(storedIsDark) { mutableStateOf(storedIsDark) }

    // Подписка на изменение масштаба: чтение значения перекомпонует тему при его смене.
    val fontScaleRev by UiFontScalePrefs.version.collectAsState()
    fontScaleRev
    val baseDensity = LocalDensity.current
    // Changes only text measured in sp: with a base font scale of 1.0 and a multiplier of 1.2, the
    // provided font scale is 1.2 while the density stays the same.
    val uiFontMult = UiFontScalePrefs.multiplier()

    CompositionLocalProvider(
        LocalThemeIsDark provides isDarkState,
        LocalDensity provides Density(
            density = baseDensity.density,
            fontScale = baseDensity.fontScale * uiFontMult
        )
    ) {
        // Runs during composition, so it runs again on each recomposition, and each toggle of the
        // state triggers one.
        onThemeChanged(isDarkState.value)
        MaterialTheme(
            colorScheme = if (isDarkState.value) DarkColorScheme else LightColorScheme
        ) {
            Surface(content = content)
        }
    }
}
