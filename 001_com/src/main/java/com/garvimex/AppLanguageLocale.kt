package com.garvimex

import com.garvimex.common.AppLanguage
import java.util.Locale

/** Локаль языка интерфейса (по коду языка: ru, en). */
internal fun AppLanguage.toLocale(): Locale = Locale.forLanguageTag(code)
