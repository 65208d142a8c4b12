package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf

import com.garvimex.common.AppLanguage

import kotlin.ReplaceWith

/**
 * Composables with no provider above them read RU.
 */
val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = compositionLocalOf { AppLanguage.RU }

@ReadOnlyComposable
@Composable
fun t(key: TrKey, vararg args: Any): String {
    // Reading this local recomposes the caller when the provided language changes.
    val lang = LocalAppLanguage.current
    return I18n.string(lang, key, *args)
}

/** Legacy helper — prefer [t] with [TrKey] where key exists. */
@Deprecated(
    message = "Use TrKey + t() or I18n.string()",
    replaceWith = ReplaceWith("t(key)", "com.garvimex.t")
)
@ReadOnlyComposable
@Composable
fun loc(ru: String, en: String): String {
    val lang = LocalAppLanguage.current
    // Every language other than EN gets the Russian text.
    return if (lang == AppLanguage.EN) en else ru
}
