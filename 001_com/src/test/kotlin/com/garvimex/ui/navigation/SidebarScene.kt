package com.garvimex.ui.navigation

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.garvimex.AppDependencies
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.NavigationState
import com.garvimex.Screen
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager
import com.garvimex.training.NoLoggerTransport
import kotlinx.coroutines.Dispatchers
import kotlin.test.assertTrue
import kotlin.test.fail

/** The sidebar items in the order the app shows them (Online only for a logger not from a file). */
internal val sidebarScreens = listOf(
    Screen.Device, Screen.Online, Screen.Data, Screen.Chart, Screen.Report, Screen.Audit,
    Screen.OurDevices, Screen.Instruction, Screen.Settings,
)

/** The app's sidebar ([AppNavigation]) composed headless over a manager that finds no logger. */
internal class SidebarScene(
    val nav: NavigationState,
    private val language: AppLanguage = AppLanguage.RU,
) : AutoCloseable {
    val manager = DeviceManager(NoLoggerTransport)
    private val scene = ImageComposeScene(320, 1400, coroutineContext = Dispatchers.Unconfined) {
        CompositionLocalProvider(
            LocalAppDependencies provides AppDependencies(manager),
            LocalAppLanguage provides language,
        ) {
            AppNavigation(nav)
        }
    }
    private var frameTime = 0L

    init {
        frame()
    }

    fun label(screen: Screen) = I18n.string(language, screen.titleKey)

    fun frame() {
        Snapshot.sendApplyNotifications()
        frameTime += 16_000_000L
        scene.render(frameTime)
    }

    private fun nodes(): List<SemanticsNode> =
        scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString()

    /** Texts of the shown items that are screen titles, top to bottom. */
    fun navLabels(): List<String> {
        val known = sidebarScreens.map(::label).toSet()
        return nodes().mapNotNull(::text).filter { it in known }
    }

    fun click(label: String) {
        val node = nodes().singleOrNull { text(it) == label } ?: fail("no item $label")
        assertTrue(node.config[SemanticsActions.OnClick].action!!.invoke())
        frame()
    }

    /** Renders frames until [ok] holds (effects and the manager's flows run between frames). */
    fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("now on ${nav.currentScreen}")
            Thread.sleep(10)
            frame()
        }
    }

    override fun close() = scene.close()
}
