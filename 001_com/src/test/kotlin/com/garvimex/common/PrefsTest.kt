package com.garvimex.common

import com.russhwolf.settings.Settings
import kotlin.test.Test
import kotlin.test.assertEquals

class PrefsTest {
    @Test
    fun languageIsKeptAcrossANewSettingsInstance() {
        UiLanguagePrefs.setLanguage(AppLanguage.EN)
        assertEquals(AppLanguage.EN.name, Settings().getString("ui.language", ""))
        assertEquals(AppLanguage.EN, UiLanguagePrefs.language())
        UiLanguagePrefs.setLanguage(AppLanguage.RU)
        assertEquals(AppLanguage.RU, UiLanguagePrefs.language())
    }
}
