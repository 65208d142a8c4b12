package com.garvimex

import com.garvimex.common.AppLanguage
import kotlin.test.Test
import kotlin.test.assertEquals

class I18nTest {
    @Test
    fun everyKeyHasATextInBothTables() {
        for (lang in AppLanguage.entries) {
            val missing = TrKey.entries.filter { I18n.string(lang, it) == it.name }
            assertEquals(emptyList(), missing, "no $lang text")
        }
    }
}
