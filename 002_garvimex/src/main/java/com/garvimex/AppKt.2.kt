/*
 * Small helpers that read and write the Compose state holders the app root keeps for language, UI
 * mode, the what's-new flag and release, and the pending update. The language setter also saves
 * the choice through UiLanguagePrefs. The ECL config load does nothing when no file is given. The
 * composable shows the first-run UI mode dialog and sends the chosen mode to appRootUiModeChosen
 * with both state holders.
 */
package com.garvimex

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.common.UiMode
import com.garvimex.hid.DeviceManager
import com.garvimex.ui.simple.UiModeFirstRunDialog
import com.garvimex.update.UpdateManifest
import com.garvimex.whatsnew.WhatsNewRelease
import java.io.File

private fun appRootLoadEclConfig(manager: DeviceManager, path: File?) {
    // A null path skips the load, so the ECL config stays as it was.
    path?.let { manager.ecl.loadEclConfig(it) }
}

private fun appRootSetLanguage(appLanguage: MutableState<AppLanguage>, lang: AppLanguage) {
    setAppRootLanguage(appLanguage, lang)
    // The in-memory state changes first, then the choice is saved through UiLanguagePrefs.
    UiLanguagePrefs.setLanguage(lang)
}

private fun appRootSetUiMode(uiMode: MutableState<UiMode>, mode: UiMode) {
    setAppRootUiMode(uiMode, mode)
}

fun appRootPendingUpdate(pendingUpdate: State<UpdateManifest?>) = pendingUpdate.value

private fun appRootShowWhatsNew(showWhatsNew: MutableState<Boolean>) = showWhatsNew.value

fun setAppRootShowWhatsNew(showWhatsNew: MutableState<Boolean>, value: Boolean) {
    showWhatsNew.value = value
}

private fun appRootWhatsNewRelease(whatsNewRelease: MutableState<WhatsNewRelease?>) = whatsNewRelease.value

fun setAppRootWhatsNewRelease(whatsNewRelease: MutableState<WhatsNewRelease?>, release: WhatsNewRelease?) {
    whatsNewRelease.value = release
}

// Content of the animated first-run UI mode dialog.
@Composable
private fun AnimatedVisibilityScope.appRootUiModeFirstRunDialog(
    uiMode: MutableState<UiMode>,
    showUiModeFirstRun: MutableState<Boolean>,
) {
    // remember has no keys, so the lambda is built once and keeps the state holders from the first
    // composition, even if later calls pass others.
    val onChosen = remember { { mode: UiMode -> appRootUiModeChosen(uiMode, showUiModeFirstRun, mode) } }
    UiModeFirstRunDialog(onChosen = onChosen)
}
