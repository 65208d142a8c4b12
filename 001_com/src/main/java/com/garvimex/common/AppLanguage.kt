package com.garvimex.common

/** Язык интерфейса; тексты каждого лежат в таблице i18n/<code>.properties. */
enum class AppLanguage(val code: String) {
    RU("ru"),
    EN("en"),
}
