package com.garvimex.ui.navigation

import com.garvimex.NavigationState
import com.garvimex.Screen
import com.garvimex.openWithoutLoadedEclConfig
import com.garvimex.training.writeTestEcl
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class NavigationSidebarTest {
    @Test
    fun eachSidebarItemOpensItsScreen() = SidebarScene(NavigationState(Screen.Settings)).use { bar ->
        assertEquals(sidebarScreens.map(bar::label), bar.navLabels())
        for (screen in sidebarScreens.reversed()) {
            bar.click(bar.label(screen))
            assertEquals(screen, bar.nav.currentScreen)
        }
    }

    @Test
    fun aLoggerFromAnEclFileHasNoOnlineItemAndMovesOnlineToDevice() =
        SidebarScene(NavigationState(Screen.Online)).use { bar ->
            val ecl = writeTestEcl(Files.createTempFile("nav", ".ecl").toFile().apply { deleteOnExit() }, 4321)
            bar.manager.ecl.loadEclConfig(ecl)
            bar.until { bar.nav.currentScreen == Screen.Device }
            assertEquals(sidebarScreens.map(bar::label) - bar.label(Screen.Online), bar.navLabels())
        }

    @Test
    fun calibrationIsRedirectedToDevice() = SidebarScene(NavigationState(Screen.Calibration)).use { bar ->
        bar.until { bar.nav.currentScreen == Screen.Device }
    }

    @Test
    fun withoutALoggerOnlyReferenceScreensAndSettingsOpen() {
        val open = sidebarScreens.filter(::openWithoutLoadedEclConfig)
        assertEquals(listOf(Screen.Audit, Screen.OurDevices, Screen.Instruction, Screen.Settings), open)
        assertFalse(openWithoutLoadedEclConfig(Screen.Calibration))
    }
}
