package com.garvimex.common

/** UI language; the texts of each are in the i18n/<code>.properties table. */
enum class AppLanguage(val code: String) {
    RU("ru"),
    EN("en"),
}
