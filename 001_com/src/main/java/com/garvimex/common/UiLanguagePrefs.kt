package com.garvimex.common

import com.russhwolf.settings.Settings

/** UI language chosen by the user; RU by default. */
object UiLanguagePrefs {
    private const val KEY = "ui.language"

    fun language(): AppLanguage {
        val stored = Settings().getStringOrNull(KEY)
        return AppLanguage.entries.firstOrNull { it.name == stored } ?: AppLanguage.RU
    }

    fun setLanguage(language: AppLanguage) {
        Settings().putString(KEY, language.name)
    }
}
