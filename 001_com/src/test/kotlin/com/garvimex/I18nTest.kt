package com.garvimex

import com.garvimex.common.AppLanguage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class I18nTest {
    @Test
    fun formatsTheTextOfEachLanguageWithItsArgument() {
        val ru = I18n.string(AppLanguage.RU, TrKey.REPORT_METADATA_TEMPLATE_SAVED_FMT, "Склад-1")
        val en = I18n.string(AppLanguage.EN, TrKey.REPORT_METADATA_TEMPLATE_SAVED_FMT, "Склад-1")
        assertTrue("Склад-1" in ru && "Склад-1" in en, "$ru / $en")
        assertNotEquals(ru, en)
        assertTrue(ru.any { it in 'а'..'я' }, ru)
    }

    @Test
    fun everyKeyHasATextInBothTables() {
        for (lang in AppLanguage.entries) {
            val missing = TrKey.entries.filter { I18n.string(lang, it) == it.name }
            assertEquals(emptyList(), missing, "no $lang text")
        }
    }
}
