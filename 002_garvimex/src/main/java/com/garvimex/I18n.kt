/*
 * Resolves display strings for the current app language inside composition, and without a provider
 * the language is RU.
 */
package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import com.garvimex.common.AppLanguage

// App-language composition local and the composable translation helpers built on
// I18n.string(language, key, args).
val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = compositionLocalOf { AppLanguage.RU }

@Composable
@ReadOnlyComposable
fun t(key: TrKey, vararg args: Any): String {
    // The spread operator passes args on as I18n.string's own vararg rather than as one nested
    // array.
    val s = I18n.string(LocalAppLanguage.current, key, *args)
    return s
}

@Deprecated("Use TrKey + t() or I18n.string()", ReplaceWith("t(key)", "com.garvimex.t"))
@Composable
@ReadOnlyComposable
fun loc(ru: String, en: String): String {
    val lang = LocalAppLanguage.current
    // Every language other than EN, not only RU, falls back to the ru text.
    return if (lang == AppLanguage.EN) en else ru
}
