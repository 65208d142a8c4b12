/*
 * Glue for the app's top-level screen: small handlers that pass results to DeviceManager parts or
 * write Compose MutableState, plus two composables for the simple-mode settings view and the
 * welcome screen. State flows through MutableState objects owned by the caller, so every write
 * here recomposes whatever reads them. Loading an ECL file goes through manager.ecl.loadEclConfig
 * both from a picked file and from the welcome screen.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.common.UiMode
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceManager
import com.garvimex.training.prepForTrainingDemo
import com.garvimex.ui.settings.SettingsScreen
import com.garvimex.ui.simple.SimpleLayout
import java.io.File

/**
 * Forwards both arguments unchanged to prepForTrainingDemo.
 */
private fun prepTrainingDemo(mainScreensRetained: MainScreensRetained, data: DeviceData) {
    prepForTrainingDemo(mainScreensRetained, data)
}

// Drops the pending legacy decision once the device confirms it.
private fun onLegacyDecisionResult(manager: DeviceManager, ok: Boolean, message: String?) {
    // On failure nothing changes, so the pending decision stays in place.
    if (ok) {
        manager.legacy.dismissPendingLegacyNonOffDecision()
    }
}

private fun onFirstRunUiModeChosen(
    uiMode: MutableState<UiMode>,
    showUiModeFirstRun: MutableState<Boolean>,
    chosen: UiMode,
) {
    // Both writes are Compose state, so readers recompose with the new mode and without the
    // first-run prompt.
    uiMode.value = chosen
    showUiModeFirstRun.value = false
}

private fun loadPickedEcl(manager: DeviceManager, file: File?) {
    // A null file leaves the current ECL config untouched.
    if (file != null) {
        manager.ecl.loadEclConfig(file)
    }
}

@Composable
private fun BoxScope.SimpleModeContent(
    appLanguage: MutableState<AppLanguage>,
    showSimpleSettings: MutableState<Boolean>,
    uiMode: MutableState<UiMode>,
) {
    // Fills the enclosing box, inset left and right by SimpleLayout.outerPaddingH, with content
    // stacked from the top-start corner.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = SimpleLayout.outerPaddingH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clearing showSimpleSettings closes this view.
        TextButton(onClick = { showSimpleSettings.value = false }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            Spacer(Modifier.width(6.dp))
        }
        // A language change updates in-memory state and also stores it through UiLanguagePrefs.
        // Picking PRO closes this view, while picking another mode keeps it open.
        SettingsScreen(
            onLanguageChanged = {
                appLanguage.value = it
                UiLanguagePrefs.setLanguage(it)
            },
            onUiModeChanged = {
                uiMode.value = it
                if (it == UiMode.PRO) showSimpleSettings.value = false
            },
        )
    }
}

@Composable
private fun BoxScope.WelcomeContent(isDark: Boolean, manager: DeviceManager) {
    // Centers the welcome screen in the full box.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        WelcomeScreen(
            isDark = isDark,
            onLoadEcl = {
                // Loads the picked ECL file, if any.
                pickOpenEclFileAsync { file ->
                    file?.let { manager.ecl.loadEclConfig(it) }
                }
            },
        )
    }
}
