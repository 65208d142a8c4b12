/*
 * Top-level entry points of the Compose application: start and exit hooks that drive the logger,
 * audit trail and device layer, plus the root composable. App keeps the chosen UI language in a
 * remembered state and passes it to AppRoot. AppRoot provides that language and an AppDependencies
 * built from DeviceService.manager through composition locals, then hands off to AppRootBody.
 * appExitStarted is shared by every appOnExit call, so repeated calls act only once.
 */
package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.hid.DeviceService
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.logging.AppLogger
import com.garvimex.logging.LogLevel
import com.garvimex.theme.AppTheme
import com.garvimex.theme.UiInputModalityProvider
import com.garvimex.theme.rememberDialogButtonFocusRequester

import norvonix.common.generated.resources.macOS_icon
import norvonix.common.generated.resources.Res
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.compose.resources.painterResource

/**
 * Process-wide flag, set by the first appOnExit call and never reset.
 */
private val appExitStarted = AtomicBoolean(false)

@Composable
fun appTitle(): String = t(TrKey.APP_TITLE)

@Composable
fun appIcon(): Painter = painterResource(Res.drawable.macOS_icon)

/**
 * Shutdown hook. Only the first call does any work: it writes the closing
 * audit and log records, shuts the logger down and stops the device layer
 * of the current platform. Failures of the individual steps are ignored.
 */
fun appOnExit() {
    // compareAndSet checks and sets in one atomic step, so two threads calling at once cannot both
    // run the shutdown.
    if (!appExitStarted.compareAndSet(false, true)) return
    // The closing records are written before AppLogger.shutdown below.
    runCatching { AuditLogger.log(AuditAction.APP_STOP, "Application shutdown") }
    runCatching { AppLogger.info("App", "Application shutdown") }
    AppLogger.shutdown();
    // Stop the device layer running on this platform.
    if (currentPlatform == Platform.ANDROID) {
        // On Android only the manager's instrument is stopped; other platforms call
        // DeviceService.stop().
        runCatching { DeviceService.manager.instrument.stop() }
    } else {
        runCatching { DeviceService.stop() }
    }
}

/**
 * Start hook: configures and starts the logger and records the
 * application start in the log and the audit trail.
 */
fun appOnStart() {
    // The level is set before start, so the info record below passes the filter.
    AppLogger.setMinLevel(LogLevel.INFO)
    AppLogger.start()
    AppLogger.info("App", "Application start: Eclerk 2.0")
    AuditLogger.log(AuditAction.APP_START, "Application start: Eclerk 2.0")
}

@Preview
@Composable
fun App(onThemeChanged: @Composable (isDark: Boolean) -> Unit = { _ -> }) {
    AppTheme(onThemeChanged = onThemeChanged) {
        // The preference is read only on first composition; later changes go through this state,
        // which AppRootBody receives.
        val appLanguageState = remember { mutableStateOf(UiLanguagePrefs.language()) }
        AppRoot(
            onThemeChanged = onThemeChanged,
            appLanguageState = appLanguageState
        )
    }
}

@Composable
private fun AppRoot(
    onThemeChanged: @Composable (isDark: Boolean) -> Unit,
    appLanguageState: MutableState<AppLanguage>
) {
    // The Unit key runs this once per entry into composition, from the stored preference rather
    // than appLanguageState.
    LaunchedEffect(Unit) {
        Locale.setDefault(Locale.Category.DISPLAY, UiLanguagePrefs.language().toLocale())
    }

    // AppRoot recomposes whenever the units version changes; it starts at 0 until the first value
    // arrives.
    val unitsVersion = DisplayUnitsPrefs.version.collectAsState(0L)
    val manager = DeviceService.manager
    // A new AppDependencies is built only when DeviceService.manager returns a different instance.
    val dependencies = remember(manager) { AppDependencies(manager) }

    // Reading appLanguageState.value here subscribes AppRoot, so a language change is provided to
    // everything below.
    CompositionLocalProvider(
        LocalAppLanguage provides appLanguageState.value,
        LocalAppDependencies provides dependencies
    ) {
        AppRootBody(
            manager = manager,
            unitsVersion = unitsVersion,
            appLanguageState = appLanguageState
        )
    }
}

@Composable
internal fun LegacyNonOffDecisionDialog(
    isDark: Boolean,
    decision: LegacyDeviceOps.LegacyNonOffDecision,
    isBusy: Boolean,
    onContinue: () -> Unit,
    onSafeSaveAndOff: () -> Unit
) {
    val continueFocus = rememberDialogButtonFocusRequester()

    // Dismissing the dialog has the same effect as choosing continue.
    Dialog(onDismissRequest = onContinue) {
        UiInputModalityProvider {
            LegacyNonOffDecisionDialogContent(
                isDark = isDark,
                firstButtonFocus = continueFocus,
                isBusy = isBusy,
                decision = decision,
                onContinue = onContinue,
                onSafeSaveAndOff = onSafeSaveAndOff
            )
        }
    }
}
