package com.garvimex

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.ActionToastController
import com.garvimex.training.NoLoggerTransport
import com.garvimex.ui.navigation.SidebarScene
import com.garvimex.ui.navigation.sidebarScreens
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LanguageSwitchTest {
    @AfterTest
    fun backToRussian() {
        UiLanguagePrefs.setLanguage(AppLanguage.RU)
        ActionToastController.dismiss()
    }

    @Test
    fun messagesBuiltOutsideTheUiFollowTheSavedLanguage() {
        val broken = Files.createTempFile("broken", ".ecl").toFile().apply { deleteOnExit(); writeBytes(byteArrayOf(1, 2, 3)) }
        for (lang in AppLanguage.entries) {
            UiLanguagePrefs.setLanguage(lang)
            DeviceManager(NoLoggerTransport).ecl.loadEclConfig(broken)
            val toast = ActionToastController.current.value?.message.orEmpty()
            val prefix = I18n.string(lang, TrKey.OPS_ECL_OPEN_FAILED_FMT, "").trim()
            assertTrue(toast.startsWith(prefix), "$lang: $toast")
            assertEquals(I18n.string(lang, TrKey.DEVICE_STATUS_ON), DeviceStatus.ON.localizedTitle())
        }
    }

    @Test
    fun screenTextsFollowTheAppLanguage() = SidebarScene(NavigationState(), AppLanguage.EN).use { bar ->
        val en = sidebarScreens.map { I18n.string(AppLanguage.EN, it.titleKey) }
        assertEquals(en, bar.navLabels())
    }
}
