/*
 * Wraps content in a Material theme whose dark or light scheme starts from the stored "theme" flag
 * and whose font scale is multiplied by a user factor. The flag is shared as a MutableState
 * through LocalThemeIsDark so descendants can flip it, and onThemeChanged receives it each
 * recomposition.
 */
package com.garvimex.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.garvimex.common.UiFontScalePrefs
import com.russhwolf.settings.Settings

private val LightColorScheme = dsLightColorScheme()
private val DarkColorScheme = dsDarkColorScheme()

val LocalThemeIsDark = compositionLocalOf<MutableState<Boolean>> { mutableStateOf(true) }

@Composable
fun AppTheme(
    onThemeChanged: @Composable (Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    val settings = Settings()
    val systemIsDark = settings.getBoolean("theme", false)
    // Keyed on the stored value, so a flip made through LocalThemeIsDark lasts until a later read
    // returns a different stored value.
    val isDark = remember(systemIsDark) { mutableStateOf(systemIsDark) }
    // Read so that a change of the UI font scale triggers recomposition.
    UiFontScalePrefs.version.collectAsState().value
    // Only fontScale is multiplied, so dp sizes stay and sp text grows, e.g. 1.0 × 1.25 gives
    // 1.25.
    val baseDensity = LocalDensity.current
    val uiFontMult = UiFontScalePrefs.multiplier()

    CompositionLocalProvider(
        LocalThemeIsDark provides isDark,
        LocalDensity provides Density(
            density = baseDensity.density,
            fontScale = baseDensity.fontScale * uiFontMult,
        ),
    ) {
        onThemeChanged(isDark.value)
        MaterialTheme(
            colorScheme = if (isDark.value) DarkColorScheme else LightColorScheme,
        ) {
            Surface(content = content)
        }
    }
}
