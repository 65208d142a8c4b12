/*
 * Starts the desktop app as a single instance, opens one maximized window and sends every way of
 * closing it through onClose. If another instance already holds the lock, it asks that instance to
 * come forward, shows a dialog only if that fails, and returns without opening a window. The AWT
 * frame is kept in appWindow so activation requests and theme changes can reach it. onClose uses
 * an atomic flag so cleanup runs once; on the win7-legacy runtime the cleanup moves to a
 * background thread, which then forces the JVM to exit.
 */
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.garvimex.App
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.appIcon
import com.garvimex.appOnExit
import com.garvimex.appOnStart
import com.garvimex.appTitle
import com.garvimex.applyWinLegacyBuildProperties
import com.garvimex.common.UiModePrefs
import com.garvimex.hid.DeviceService
import com.garvimex.theme.backgroundDark
import com.garvimex.theme.backgroundLight
import com.garvimex.update.UpdateFlowController
import com.garvimex.update.setAppExitForUpdateHandler
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.system.exitProcess

lateinit var appWindow: ComposeWindow

/**
 * Close path is shared by AWT window close; use CAS so only one shutdown sequence runs.
 *
 * On win7-legacy we never call [System.exit] on the UI thread.
 */
private val closeInProgress = java.util.concurrent.atomic.AtomicBoolean(false)

/** Forcibly terminate the JVM after cleanup. Uses exit then halt via a watchdog so the process cannot stay alive indefinitely. */
private fun forceProcessExit() {
    // Daemon thread, so it never keeps the JVM alive by itself; if System.exit is still running
    // after 3000 ms, halt ends the process without waiting for the rest.
    thread(name = "eclerk-shutdown-watchdog", isDaemon = true) {
        try {
            Thread.sleep(3000)
        } catch (_: InterruptedException) {
            // An interrupt cancels the watchdog, so halt is skipped.
            return@thread
        }
        Runtime.getRuntime().halt(0)
    }
    System.exit(0)
}

fun main(args: Array<String>) {
    System.out.println("EClerk main() winLegacy=${System.getProperty("eclerk.winLegacy")} java=${System.getProperty("java.version")}")
    applyWinLegacyBuildProperties()
    // A false result means another process holds the instance lock.
    if (!SingleAppInstance.acquire()) {
        if (!SingleAppInstance.tryActivateExisting()) {
            JOptionPane.showMessageDialog(
                null,
                I18n.deviceString(TrKey.APP_ALREADY_RUNNING),
                I18n.deviceString(TrKey.APP_TITLE),
                JOptionPane.INFORMATION_MESSAGE
            )
        }
        // Returning before application means no window or Compose runtime is ever started.
        return
    }

    application {
        if (args.any { it.equals("--reset-first-run", ignoreCase = true) }) {
            UiModePrefs.resetUserChoice()
        }
        val windowState =
            rememberWindowState(
                placement = WindowPlacement.Maximized,
                position = WindowPosition(Alignment.Center),
                width = 1200.dp,
                height = 800.dp
            )

        // Keyed on the application scope, so recomposition keeps the same lambda; updateStarted =
        // true skips the pending-install check, so the update flow is not started again.
        val exitForUpdate = remember(this) {
            {
                onClose(this, updateStarted = true)
            }
        }
        setAppExitForUpdateHandler(exitForUpdate)

        appOnStart()
        val painter = appIcon()
        val windowCloseRequest = remember(this) {
            {
                onClose(this)
            }
        }
        Window(
            onCloseRequest = windowCloseRequest,
            state = windowState,
            title = appTitle(),
            icon = painter
        ) {
            window.minimumSize = java.awt.Dimension(1024, 768)
            // Set before App runs, so ThemeChanged and bringAppWindowToFront can read it without
            // hitting an uninitialized lateinit.
            appWindow = window
            LaunchedEffect(Unit) {
                // Registered once; the request may arrive off the UI thread, so the window work is
                // posted to the AWT event thread.
                SingleAppInstance.onActivateRequest = {
                    SwingUtilities.invokeLater { bringAppWindowToFront() }
                }
            }
            App {
                ThemeChanged(it)
            }
        }
    }
    // application returns after exitApplication; when an update helper was launched, the process
    // is ended here explicitly.
    if (UpdateFlowController.helperLaunched) {
        exitProcess(0)
    }
}

private fun bringAppWindowToFront() {
    if (!::appWindow.isInitialized) return
    val w = appWindow
    // ICONIFIED is a bit flag inside extendedState, so it is tested with a mask.
    if (w.extendedState and java.awt.Frame.ICONIFIED != 0) {
        w.extendedState = java.awt.Frame.NORMAL
    }
    w.isVisible = true
    w.toFront()
    w.requestFocus()
    // Setting always-on-top and clearing it again raises the window above others without leaving
    // it pinned there.
    w.isAlwaysOnTop = true
    w.isAlwaysOnTop = false
}

@Composable
private fun ThemeChanged(isDark: Boolean) {
    val backgroundColor = if (isDark) backgroundDark else backgroundLight
    appWindow.background = backgroundColor.toAwtColor()
}

fun Color.toAwtColor(): java.awt.Color {
    // Scales and clamps each channel, for example 0.5f gives 127 and 1.2f gives 255.
    fun Float.to255() = (this * 255).toInt().coerceIn(0, 255)

    return java.awt.Color(
        red.to255(),
        green.to255(),
        blue.to255(),
        alpha.to255()
    )
}

private fun isWinLegacyRuntime(): Boolean =
    System.getProperty("eclerk.winLegacy", "false").equals("true", ignoreCase = true)

/**
 * @param updateStarted When true, [UpdateFlowController.beginExitWithPendingInstall] is not called.
 */
private fun onClose(composeScope: ApplicationScope, updateStarted: Boolean = false) {
    // If a pending install takes over the exit, nothing else runs here, and closeInProgress stays
    // false so a later close can still run the full sequence.
    if (!updateStarted && UpdateFlowController.beginExitWithPendingInstall()) {
        return
    }
    // The first caller flips false to true; any repeated close request sees true and returns.
    if (!closeInProgress.compareAndSet(false, true)) {
        return
    }

    if (isWinLegacyRuntime()) {
        // Run cleanup off the UI thread, then exit, then a watchdog calls halt() if the JVM is still alive.
        thread(name = "eclerk-shutdown") {
            // Each step is wrapped separately, so a failure in one still lets the next steps and
            // forceProcessExit run.
            runCatching {
                val mgr = DeviceService.manager
                if (mgr.online.onlineMonitoringEnabled.value) {
                    mgr.online.stopOnlineMonitoring(switchToOff = false, awaitDeviceOff = true)
                }
            }
            runCatching { SingleAppInstance.release() }
            runCatching { appOnExit() }
            forceProcessExit()
        }
        // Called at once on the calling thread while cleanup runs in parallel, so the UI thread
        // never waits on System.exit.
        composeScope.exitApplication()
        return
    }

    // The logger is left recording (switchToOff = false); the stop itself runs in the background.
    val mgr = DeviceService.manager
    if (mgr.online.onlineMonitoringEnabled.value) {
        mgr.online.stopOnlineMonitoring(switchToOff = false, awaitDeviceOff = true)
    }

    SingleAppInstance.release()
    appOnExit()
    composeScope.exitApplication()
}
