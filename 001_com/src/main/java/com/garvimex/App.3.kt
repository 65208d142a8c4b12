/*
 * Draws the simple-mode settings page and supplies small helpers that read or write state holders
 * owned by the caller. The page's back button and the shared settings screen write into
 * `MutableState` values passed in, so every change shows up wherever the caller reads those
 * values. A language change is both kept in memory and saved through `UiLanguagePrefs`.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.common.UiMode
import com.garvimex.ui.settings.SettingsScreen
import com.garvimex.ui.simple.SimpleLayout
import com.garvimex.update.UpdateManifest
import com.garvimex.whatsnew.WhatsNewRelease

// Simple-mode settings page: a back button above the settings screen.
@Composable
internal fun BoxScope.SimpleModeContent(
    appLanguage: MutableState<AppLanguage>,
    showSimpleSettings: MutableState<Boolean>,
    uiMode: MutableState<UiMode>,
) {
    // Only horizontal padding is applied, so the back button sits flush with the top edge.
    Column(
        modifier =
            Modifier.fillMaxSize()
                .padding(horizontal = SimpleLayout.outerPaddingH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clearing the flag is all the button does; this page never reads the flag, so what
        // replaces it is up to whoever does.
        TextButton(onClick = { showSimpleSettings.value = false }) { Text("←", color = androidx.compose.ui.graphics.Color.White) }
        // The in-memory language is updated before it is saved, so recomposition does not wait on
        // the preference write.
        SettingsScreen(
            onLanguageChange = { lang ->
                appLanguage.value = lang
                UiLanguagePrefs.setLanguage(lang)
            },
            onUiModeChange = { mode ->
                uiMode.value = mode
                // Leaving simple mode also closes its settings page
                if (mode == UiMode.PRO) showSimpleSettings.value = false
            },
        )
    }
}

/**
 * Reading `.value` during composition subscribes the reading composable to later manifest changes.
 */
fun readPendingUpdate(pendingUpdate: State<UpdateManifest>): UpdateManifest? = pendingUpdate.value

private fun readShowWhatsNew(showWhatsNew: MutableState<Boolean>): Boolean = showWhatsNew.value

/**
 * Writing the holder recomposes every composable that reads it.
 */
fun setShowWhatsNew(showWhatsNew: MutableState<Boolean>, value: Boolean) {
    showWhatsNew.value = value
}

private fun readWhatsNewRelease(whatsNewRelease: MutableState<WhatsNewRelease?>): WhatsNewRelease? =
    whatsNewRelease.value

/**
 * Passing null clears the stored release.
 */
fun setWhatsNewRelease(whatsNewRelease: MutableState<WhatsNewRelease?>, value: WhatsNewRelease?) {
    whatsNewRelease.value = value
}
