package com.garvimex

import com.garvimex.common.AppLanguage
import java.util.Locale

/** UI language locale (by language code: ru, en). */
internal fun AppLanguage.toLocale(): Locale = Locale.forLanguageTag(code)
