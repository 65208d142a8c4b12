package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import java.util.Properties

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

/**
 * UI texts by [TrKey]: one table a language (`i18n/<code>.properties` in the resources, UTF-8).
 * With arguments the text goes through [String.format]; a key without text in the language's table
 * is taken from the Russian table, and without it the key's name is returned.
 */
object I18n {
    private val tables: Map<AppLanguage, Properties> by lazy {
        AppLanguage.entries.associateWith { lang ->
            Properties().apply {
                I18n::class.java.getResourceAsStream("/i18n/${lang.code}.properties")
                    ?.reader(Charsets.UTF_8)?.use { load(it) }
            }
        }
    }

    fun string(lang: AppLanguage, key: TrKey, vararg args: Any): String {
        val text = tables.getValue(lang).getProperty(key.name)
            ?: tables.getValue(AppLanguage.RU).getProperty(key.name)
            ?: key.name
        return if (args.isEmpty()) text else String.format(text, *args)
    }

    /** Text outside composition (toasts, dialogs, background tasks), in the language chosen in the settings. */
    fun deviceString(key: TrKey, vararg args: Any): String = string(UiLanguagePrefs.language(), key, *args)
}
